/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface SpecHierarchy extends AccessControlledElement {
    default EList<SpecHierarchy> getChildren() {
        return get(this, "children");
    }

    default SpecObject getObject() {
        return get(this, "object");
    }

    default void setObject(SpecObject value) {
        set(this, "object", value);
    }

    default boolean isTableInternal() {
        return Boolean.TRUE.equals(get(this, "isTableInternal"));
    }

    class Impl extends ModelObject implements SpecHierarchy {
    }
}
