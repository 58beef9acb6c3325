/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.emf.ecore.EObject;

import static org.eclipse.rmf.serialization.ModelObject.get;

public interface AttributeValue extends EObject {
    default String getDesc() {
        return get(this, "desc");
    }
}
