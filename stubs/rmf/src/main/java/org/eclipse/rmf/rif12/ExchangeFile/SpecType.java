/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;

public interface SpecType extends Identifiable {
    default EList<AttributeDefinition> getSpecAttributes() {
        return get(this, "specAttributes");
    }

    class Impl extends ModelObject implements SpecType {
    }
}
