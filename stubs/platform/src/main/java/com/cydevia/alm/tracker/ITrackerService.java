/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.IDataService;

public interface ITrackerService {
  ITrackerProject getTrackerProject(String projectId);
  IUser getTrackerUser(String userId);
  IWorkItem findWorkItem(String projectId, String workItemId);
  IDataService getDataService();
  IDocumentsManager getDocumentsManager();
  IModuleManager getModuleManager();
  IPlanningManager getPlanningManager();
  IProjectService getProjectsService();
}
