/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface SpecRelation extends SpecElementWithAttributes {
    default SpecObject getSource() {
        return get(this, "source");
    }

    default void setSource(SpecObject value) {
        set(this, "source", value);
    }

    default SpecObject getTarget() {
        return get(this, "target");
    }

    default void setTarget(SpecObject value) {
        set(this, "target", value);
    }

    default SpecRelationType getType() {
        return get(this, "type");
    }

    default void setType(SpecRelationType value) {
        set(this, "type", value);
    }

    class Impl extends ModelObject implements SpecRelation {
    }
}
