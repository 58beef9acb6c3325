/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker.model;

public interface IHyperlinkStruct {
  IHyperlinkRoleOpt getRole();
  String getUri();
  void setValue(String key, Object value);
}
