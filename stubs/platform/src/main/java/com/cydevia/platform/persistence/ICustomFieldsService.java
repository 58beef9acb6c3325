/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.persistence;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import java.util.Collection;

public interface ICustomFieldsService {
  Collection<ICustomField> getCustomFields(String prototype, IContextId contextId, String typeId);
}
