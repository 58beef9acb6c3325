/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface AttributeValueSimple extends AttributeValue {
    default AttributeDefinitionSimple getDefinition() {
        return get(this, "definition");
    }

    default void setDefinition(AttributeDefinitionSimple value) {
        set(this, "definition", value);
    }

    default String getTheValue() {
        return get(this, "theValue");
    }

    default void setTheValue(String value) {
        set(this, "theValue", value);
    }

    class Impl extends ModelObject implements AttributeValueSimple {
    }
}
