/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.rmf.serialization.ModelObject;

public interface DatatypeDefinitionReal extends DatatypeDefinition {
    class Impl extends ModelObject implements DatatypeDefinitionReal {
    }
}
