/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.persistence.model;

import com.cydevia.subterra.base.data.model.IType;
import java.util.Collection;

public interface IPrototype {
  Collection<String> getKeyNames();
  IType getKeyType(String key);
  boolean isKeyReadOnly(String key);
}
