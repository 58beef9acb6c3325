/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface SpecHierarchy extends SpecElementWithUserDefinedAttributes {
    default EList<SpecHierarchy> getChildren() {
        return get(this, "children");
    }

    default SpecObject getObject() {
        return get(this, "object");
    }

    default void setObject(SpecObject value) {
        set(this, "object", value);
    }

    class Impl extends ModelObject implements SpecHierarchy {
    }
}
