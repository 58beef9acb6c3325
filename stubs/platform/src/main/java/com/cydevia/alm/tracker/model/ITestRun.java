/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker.model;

public interface ITestRun {
  String getLabel();
  IStatusOpt getStatus();
  boolean isUnresolvable();
}
