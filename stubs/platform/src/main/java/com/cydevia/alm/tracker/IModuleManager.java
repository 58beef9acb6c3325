/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.subterra.base.location.ILocation;

public interface IModuleManager {
  IModule getModule(IProject project, ILocation location);
  IModule createModule(IProject project, ILocation folder, String moduleName, IWorkItem template, ILinkRoleOpt structureLinkRole, boolean flag);
}
