/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import java.math.BigInteger;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface AttributeValueInteger extends AttributeValue {
    default BigInteger getTheValue() {
        return get(this, "theValue");
    }

    default void setTheValue(BigInteger value) {
        set(this, "theValue", value);
    }

    default AttributeDefinitionInteger getDefinition() {
        return get(this, "definition");
    }

    default void setDefinition(AttributeDefinitionInteger value) {
        set(this, "definition", value);
    }

    /**
     * Constructed with new here, whereas RMF creates instances through ReqIF10Factory.
     */
    class Impl extends ModelObject implements AttributeValueInteger {
    }
}
