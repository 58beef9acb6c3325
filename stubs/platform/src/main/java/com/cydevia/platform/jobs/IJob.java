/*
 * Stand-in of the Cydevia platform: a job: a job unit run on a worker thread.
 */
package com.cydevia.platform.jobs;

public interface IJob {

    void addJobStateListener(IJobStateListener l);

    String getId();

    /** @return the outcome, null while the job runs */
    IJobStatus getStatus();

    /** @return STATE_FINISHED or STATE_ABORTED once the job ended, null before */
    JobState getState();

    /** @return the lines the job logged so far */
    String getLog();

    void schedule();
}
