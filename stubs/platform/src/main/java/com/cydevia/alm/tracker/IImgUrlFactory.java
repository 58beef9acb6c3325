/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker;

public interface IImgUrlFactory {
  String createUrl(String url);
}
