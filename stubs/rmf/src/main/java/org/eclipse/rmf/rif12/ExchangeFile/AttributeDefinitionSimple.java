/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface AttributeDefinitionSimple extends AttributeDefinition {
    default DatatypeDefinitionSimple getType() {
        return get(this, "type");
    }

    default void setType(DatatypeDefinitionSimple value) {
        set(this, "type", value);
    }

    class Impl extends ModelObject implements AttributeDefinitionSimple {
    }
}
