/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.persistence;

import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;
import java.util.Map;

public interface IDataService {
  void delete(Object o);
  ICustomFieldsService getCustomFieldsService();
  IEnumeration getEnumerationForEnumId(IEnumType enumType, IContextId contextId);
  IPrototype getPrototype(String name);
  Object createStructureForTypeId(Object owner, String typeId, Map<String,Object> values);
  IPersistencePolicy getPersistencePolicy();
  Object getVersionedInstance(String uri, String revision);
}
