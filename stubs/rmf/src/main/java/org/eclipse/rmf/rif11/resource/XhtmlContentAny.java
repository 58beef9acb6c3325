/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.resource;

import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.rmf.rif11.ExchangeFile.XhtmlContent;

import static org.eclipse.rmf.serialization.ModelObject.get;

/**
 * XHTML content: its mixed content holds the XHTML elements, {@link #getAny()} only the elements.
 */
public interface XhtmlContentAny extends XhtmlContent {
    default FeatureMap getMixed() {
        return get(this, "mixed");
    }

    default FeatureMap getAny() {
        return get(this, "any");
    }
}
