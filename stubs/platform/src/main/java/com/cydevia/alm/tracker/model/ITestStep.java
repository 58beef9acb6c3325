/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker.model;

import java.util.List;

public interface ITestStep {
  List getValues();
}
