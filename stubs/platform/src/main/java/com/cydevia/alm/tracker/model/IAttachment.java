/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.subterra.base.data.identification.IObjectId;

public interface IAttachment extends IAttachmentBase {
  String getId();
  IObjectId getObjectId();
  void save();
}
