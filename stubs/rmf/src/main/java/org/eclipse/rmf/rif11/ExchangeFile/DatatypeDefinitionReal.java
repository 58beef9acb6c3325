/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.ExchangeFile;

import org.eclipse.rmf.serialization.ModelObject;

public interface DatatypeDefinitionReal extends DatatypeDefinitionSimple {
    class Impl extends ModelObject implements DatatypeDefinitionReal {
    }
}
