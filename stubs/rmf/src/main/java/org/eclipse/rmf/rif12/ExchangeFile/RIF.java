/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface RIF extends EObject {
    default RIFHeader getHeader() {
        return get(this, "theHeader");
    }

    default void setHeader(RIFHeader value) {
        set(this, "theHeader", value);
    }

    default RIFContent getCoreContent() {
        return get(this, "coreContent");
    }

    default void setCoreContent(RIFContent value) {
        set(this, "coreContent", value);
    }

    default RIFToolExtension getToolExtensions() {
        return get(this, "toolExtensions");
    }

    default void setToolExtensions(RIFToolExtension value) {
        set(this, "toolExtensions", value);
    }

    class Impl extends ModelObject implements RIF {
    }
}
