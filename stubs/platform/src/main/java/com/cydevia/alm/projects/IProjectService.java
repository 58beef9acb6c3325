/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.projects;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;

public interface IProjectService {
  IProject getProject(String projectId);
  IUser getUser(String userId);
}
