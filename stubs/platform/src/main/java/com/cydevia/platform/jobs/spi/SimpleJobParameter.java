/*
 * Stand-in of the Cydevia platform: a parameter of a job.
 */
package com.cydevia.platform.jobs.spi;

public class SimpleJobParameter {

    private final String name;

    private final String description;

    private final JobParameterPrimitiveType type;

    public SimpleJobParameter(Object group, String name, String description, JobParameterPrimitiveType type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public JobParameterPrimitiveType getType() {
        return type;
    }
}
