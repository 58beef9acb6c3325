/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.ExchangeFile;

import org.eclipse.emf.common.util.EList;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface SpecElementWithUserDefinedAttributes extends Identifiable {
    default SpecType getType() {
        return get(this, "type");
    }

    default void setType(SpecType value) {
        set(this, "type", value);
    }

    default EList<AttributeValue> getValues() {
        return get(this, "values");
    }
}
