/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.projects.model;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface IProject extends IUniqueObject {
  IContextId getContextId();
  boolean isUnresolvable();
}
