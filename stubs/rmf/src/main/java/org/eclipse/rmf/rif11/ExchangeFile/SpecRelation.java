/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.ExchangeFile;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface SpecRelation extends SpecElementWithUserDefinedAttributes {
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

    class Impl extends ModelObject implements SpecRelation {
    }
}
