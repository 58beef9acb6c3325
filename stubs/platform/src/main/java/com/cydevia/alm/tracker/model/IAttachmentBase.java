/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker.model;

import java.io.InputStream;

public interface IAttachmentBase {
  String getFileName();
  InputStream getDataStream();
}
