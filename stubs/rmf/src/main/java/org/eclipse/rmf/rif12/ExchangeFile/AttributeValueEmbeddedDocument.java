/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface AttributeValueEmbeddedDocument extends AttributeValue {
    default AttributeDefinitionComplex getDefinition() {
        return get(this, "definition");
    }

    default void setDefinition(AttributeDefinitionComplex value) {
        set(this, "definition", value);
    }

    default XhtmlContent getXhtmlContent() {
        return get(this, "xhtmlContent");
    }

    default void setXhtmlContent(XhtmlContent value) {
        set(this, "xhtmlContent", value);
    }

    class Impl extends ModelObject implements AttributeValueEmbeddedDocument {
    }
}
