/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.resource.extensions;

import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.rmf.rif12.ExchangeFile.RIFToolExtension;

import static org.eclipse.rmf.serialization.ModelObject.get;

/**
 * A RIF-TOOL-EXTENSION: any XML elements, each an EMF AnyType under a feature with the element's namespace and
 * name.
 */
public interface RifToolExtensionAny extends RIFToolExtension {
    default FeatureMap getAny() {
        return get(this, "any");
    }
}
