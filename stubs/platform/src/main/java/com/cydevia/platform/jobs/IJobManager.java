/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.jobs;

public interface IJobManager {
    IJob spawnJob(IJobUnit unit, IJob parent);
}
