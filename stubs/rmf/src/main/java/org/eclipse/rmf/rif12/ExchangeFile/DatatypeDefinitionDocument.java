/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface DatatypeDefinitionDocument extends DatatypeDefinition {
    default void setEmbedded(boolean value) {
        set(this, "embedded", value);
    }

    class Impl extends ModelObject implements DatatypeDefinitionDocument {
    }
}
