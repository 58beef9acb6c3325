/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.jobs;

public interface IJobUnitFactory {
    IJobUnit createJobUnit(String name) throws GenericJobException;
    IJobDescriptor getJobDescriptor(IJobUnit unit);
    String getName();
}
