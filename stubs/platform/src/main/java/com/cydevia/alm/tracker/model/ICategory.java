/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;

public interface ICategory extends IUniqueObject {
  String getName();
}
