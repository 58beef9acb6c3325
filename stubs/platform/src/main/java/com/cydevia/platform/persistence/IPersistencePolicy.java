/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.persistence;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface IPersistencePolicy {
  boolean canModifyKey(String prototype, String key, IContextId contextId);
}
