/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker;

public interface IDocumentsManager {
  String transformImgUrlsInHTML(String html, IImgUrlFactory factory);
}
