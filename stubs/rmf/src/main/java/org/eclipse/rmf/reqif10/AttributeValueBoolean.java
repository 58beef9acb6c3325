/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface AttributeValueBoolean extends AttributeValue {
    default boolean isTheValue() {
        return Boolean.TRUE.equals(get(this, "theValue"));
    }

    default void setTheValue(boolean value) {
        set(this, "theValue", value);
    }

    default AttributeDefinitionBoolean getDefinition() {
        return get(this, "definition");
    }

    default void setDefinition(AttributeDefinitionBoolean value) {
        set(this, "definition", value);
    }

    /**
     * Made here with new Impl(), whereas RMF creates these objects through ReqIF10Factory.
     */
    class Impl extends ModelObject implements AttributeValueBoolean {
    }
}
