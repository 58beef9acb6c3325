/*
 * Stand-in of the Cydevia platform: a parameter of a job.
 */
package com.cydevia.platform.jobs.spi;

public class SimpleJobParameter {

    public SimpleJobParameter(Object group, String name, String description, JobParameterPrimitiveType type) {
    }
}
