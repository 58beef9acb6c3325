/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

/**
 * Unlike RMF's interface, this stub has no accessors for isSimplified or theOriginalValue.
 */
public interface AttributeValueXHTML extends AttributeValue {
    default XhtmlContent getTheValue() {
        return get(this, "theValue");
    }

    default void setTheValue(XhtmlContent value) {
        set(this, "theValue", value);
    }

    default AttributeDefinitionXHTML getDefinition() {
        return get(this, "definition");
    }

    default void setDefinition(AttributeDefinitionXHTML value) {
        set(this, "definition", value);
    }

    class Impl extends ModelObject implements AttributeValueXHTML {
    }
}
