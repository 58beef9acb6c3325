/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

/**
 * RMF's own interface also has getDefaultValue and setDefaultValue, which this stub leaves out.
 */
public interface AttributeDefinitionEnumeration extends AttributeDefinition {
    default DatatypeDefinitionEnumeration getType() {
        return get(this, "type");
    }

    default void setType(DatatypeDefinitionEnumeration value) {
        set(this, "type", value);
    }

    default boolean isMultiValued() {
        return Boolean.TRUE.equals(get(this, "multiValued"));
    }

    default void setMultiValued(boolean value) {
        set(this, "multiValued", value);
    }

    class Impl extends ModelObject implements AttributeDefinitionEnumeration {
    }
}
