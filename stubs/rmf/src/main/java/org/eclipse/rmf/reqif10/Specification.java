/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;

public interface Specification extends SpecElementWithAttributes {
    default EList<SpecHierarchy> getChildren() {
        return get(this, "children");
    }

    class Impl extends ModelObject implements Specification {
    }
}
