/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;
import java.io.InputStream;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IType;
import java.util.Collection;

public interface IWorkItem extends IUniqueObject {
  interface IPermissions { boolean readKey(String key); }
  void addLinkedItem(IWorkItem item, ILinkRoleOpt role, Object revision, boolean suspect);
  IPermissions can();
  IAttachment createAttachment(String fileName, String title, InputStream content);
  IComment createComment(com.cydevia.core.util.types.Text text);
  Object createStructureForKey(String key);
  void delete();
  void doAutoSuspect();
  IAttachment getAttachment(String id);
  IAttachment getAttachmentByFileName(String fileName);
  Collection getAttachments();
  IContextId getContextId();
  IDataService getDataSvc();
  IEnumOption getEnumerationOptionForField(String key, String optionId);
  Collection<IModule> getExternalLinkingModules();
  IType getFieldType(String key);
  IModule getModule();
  String getProjectId();
  String getRevision();
  String getTitle();
  ITypeOpt getType();
  String getUri();
  Object getValue(String key);
  boolean isAutoSuspectOn();
  boolean isUnresolvable();
  boolean removeLinkedItem(IWorkItem item, ILinkRoleOpt role);
  void resolve();
  void save();
  void setEnumerationValue(String key, String optionId);
  void setTimePoint(ITimePoint tp);
  void setTitle(String title);
  void setValue(String key, Object value);
}
