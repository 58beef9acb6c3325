/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.xhtml;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;

public interface DocumentRoot extends EObject {
    default DivType getDiv() {
        return get(this, "div");
    }

    class Impl extends ModelObject implements DocumentRoot {
    }
}
