/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.data.identification.IObjectId;
import java.util.Collection;
import java.util.List;

public interface IModule {
  interface IStructureNode {
    IWorkItem getWorkItem();
    IStructureNode getParent();
    List<IStructureNode> getChildren();
    void addChild(IStructureNode node);
    void addChild(IStructureNode node, int position);
    void setValue(String key, Object value);
  }
  interface IRenderingLayoutStruct {
    void setLabel(String label);
    void setType(String type);
    void setLayouter(String layouter);
    void setProperty(String key, String value);
  }
  void addExternalWorkItem(IWorkItem wi);
  Object createStructureForKey(String key);
  IWorkItem createWorkItem(String type);
  void forget();
  List<ITypeOpt> getAllowedWITypes();
  Collection<IWorkItem> getExternalWorkItems();
  ITypeOpt getHeadingWorkItemType();
  String getId();
  String getModuleFolder();
  String getModuleName();
  IObjectId getObjectId();
  List<IRenderingLayoutStruct> getRenderingLayouts();
  IStructureNode getRootNode();
  ILinkRoleOpt getStructureLinkRole();
  IStructureNode getStructureNodeOfWI(IWorkItem wi);
  IWorkItem getWorkItem(String id);
  boolean isAutoSuspect();
  boolean isUnresolvable();
  void moveIn(Collection<IWorkItem> items);
  void removeWorkItem(IWorkItem wi);
  void save();
  void setEnumerationValue(String key, String optionId);
  void setHomePageContent(com.cydevia.core.util.types.Text text);
  void unreference(IWorkItem wi);
}
