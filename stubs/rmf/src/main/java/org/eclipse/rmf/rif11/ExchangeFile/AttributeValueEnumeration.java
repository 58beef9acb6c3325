/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.ExchangeFile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface AttributeValueEnumeration extends AttributeValue {
    default AttributeDefinitionEnumeration getDefinition() {
        return get(this, "definition");
    }

    default void setDefinition(AttributeDefinitionEnumeration value) {
        set(this, "definition", value);
    }

    default EList<EnumValue> getValues() {
        return get(this, "values");
    }

    class Impl extends ModelObject implements AttributeValueEnumeration {
    }
}
