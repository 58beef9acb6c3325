/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.ExchangeFile;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface AttributeDefinitionComplex extends AttributeDefinition {
    default DatatypeDefinitionDocument getType() {
        return get(this, "type");
    }

    default void setType(DatatypeDefinitionDocument value) {
        set(this, "type", value);
    }

    class Impl extends ModelObject implements AttributeDefinitionComplex {
    }
}
