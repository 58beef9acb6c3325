/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;

public interface ReqIF extends EObject {
    default ReqIFHeader getTheHeader() {
        return get(this, "theHeader");
    }

    default ReqIFContent getCoreContent() {
        return get(this, "coreContent");
    }

    class Impl extends ModelObject implements ReqIF {
    }
}
