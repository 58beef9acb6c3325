/*
 * Stand-in of the Cydevia platform: the end states of a job.
 */
package com.cydevia.platform.jobs;

public enum JobState {
    STATE_FINISHED, STATE_ABORTED
}
