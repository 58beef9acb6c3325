/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface AttributeValueReal extends AttributeValue {
    default double getTheValue() {
        return get(this, "theValue");
    }

    default void setTheValue(double value) {
        set(this, "theValue", value);
    }

    default AttributeDefinitionReal getDefinition() {
        return get(this, "definition");
    }

    default void setDefinition(AttributeDefinitionReal value) {
        set(this, "definition", value);
    }

    /**
     * Created directly here, whereas RMF makes these values through ReqIF10Factory.
     */
    class Impl extends ModelObject implements AttributeValueReal {
    }
}
