/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.subterra.base.data.identification;

public interface ILocalId {
    String getObjectName();
}
