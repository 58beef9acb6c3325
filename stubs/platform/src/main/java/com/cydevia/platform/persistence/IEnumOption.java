/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.persistence;

public interface IEnumOption {
  String getId();
  String getName();
  String getProperty(String key);
}
