/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.jobs;

public interface IJobUnitRepository {
    IJobUnitFactory getJobUnitFactory(String name);
}
