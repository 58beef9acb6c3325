/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.subterra.base.location;

public interface ILocation {
    ILocation append(String part);
    String getLastComponent();
    String getLocationPath();
    ILocation getParentLocation();
    ILocation setRevision(String revision);
}
