/*
 * Stand-in of the Cydevia platform: the outcome of a job.
 */
package com.cydevia.platform.jobs;

public interface IJobStatus {

    boolean isOK();

    String getMessage();

    Throwable getException();
}
