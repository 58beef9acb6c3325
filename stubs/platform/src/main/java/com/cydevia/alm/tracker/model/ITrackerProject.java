/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import java.util.Collection;
import java.util.List;

public interface ITrackerProject extends IProject {
  IWorkItem createWorkItem(String type);
  Collection<ICategory> getCategories();
  ICategory getCategory(String id);
  IDataService getDataSvc();
  IEnumeration<IHyperlinkRoleOpt> getHyperlinkRoleEnum();
  ITimePoint getTimePoint(String id);
  Collection<ITimePoint> getTimePoints();
  ITrackerService getTrackerService();
  IWorkItem getWorkItem(String id);
  IEnumeration<ILinkRoleOpt> getWorkItemLinkRoleEnum();
  IEnumeration<ITypeOpt> getWorkItemTypeEnum();
  List<IWorkItem> queryWorkItems(String query, String sort);
}
