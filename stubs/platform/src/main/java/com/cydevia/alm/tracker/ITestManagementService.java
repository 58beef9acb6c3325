/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.platform.persistence.IEnumeration;

public interface ITestManagementService {
  IEnumeration getTestRecordResultEnum(String projectId);
  ITestRun getTestRun(String projectId, String testRunId);
}
