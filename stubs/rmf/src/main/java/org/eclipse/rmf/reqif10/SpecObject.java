/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface SpecObject extends SpecElementWithAttributes {
    default SpecObjectType getType() {
        return get(this, "type");
    }

    default void setType(SpecObjectType value) {
        set(this, "type", value);
    }

    class Impl extends ModelObject implements SpecObject {
    }
}
