/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface AttributeDefinitionEnumeration extends AttributeDefinition {
    default DatatypeDefinitionEnumeration getType() {
        return get(this, "type");
    }

    default void setType(DatatypeDefinitionEnumeration value) {
        set(this, "type", value);
    }

    default Boolean getMultiValued() {
        return get(this, "multiValued");
    }

    default void setMultiValued(Boolean value) {
        set(this, "multiValued", value);
    }

    class Impl extends ModelObject implements AttributeDefinitionEnumeration {
    }
}
