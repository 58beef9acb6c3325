/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.util.types.Text;
import java.util.Date;

public interface IComment {
  String getTitle();
  com.cydevia.core.util.types.Text getText();
  IUser getAuthor();
  Date getCreated();
  void setValue(String key, Object value);
  void save();
}
