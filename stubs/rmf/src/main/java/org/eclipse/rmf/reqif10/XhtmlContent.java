/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

/**
 * RMF types div and p as XHTML classes, not EObject.
 */
public interface XhtmlContent extends EObject {
    default EObject getDiv() {
        return get(this, "div");
    }

    default void setDiv(EObject value) {
        set(this, "div", value);
    }

    default EObject getP() {
        return get(this, "p");
    }

    class Impl extends ModelObject implements XhtmlContent {
    }
}
