/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.subterra.base.data.model;

public interface IPrimitiveType extends IType {
  String getTypeName();
  String getSubtype();
}
