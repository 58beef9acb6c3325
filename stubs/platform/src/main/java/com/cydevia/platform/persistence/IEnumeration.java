/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.persistence;

import java.util.List;

public interface IEnumeration<T extends IEnumOption> {
  List<T> getAllOptions();
  List<T> getAvailableOptions(String typeId);
  T getDefaultOption(String typeId);
  T wrapOption(String id);
}
