/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.projects.model;

public interface IUser extends IUniqueObject {
}
