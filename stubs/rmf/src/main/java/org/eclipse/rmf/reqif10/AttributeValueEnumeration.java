/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface AttributeValueEnumeration extends AttributeValue {
    default EList<EnumValue> getValues() {
        return get(this, "values");
    }

    default AttributeDefinitionEnumeration getDefinition() {
        return get(this, "definition");
    }

    default void setDefinition(AttributeDefinitionEnumeration value) {
        set(this, "definition", value);
    }

    /**
     * Built here with new, whereas RMF obtains these values from ReqIF10Factory.
     */
    class Impl extends ModelObject implements AttributeValueEnumeration {
    }
}
