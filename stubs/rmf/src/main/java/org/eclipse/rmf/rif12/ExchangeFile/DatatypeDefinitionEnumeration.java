/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;

public interface DatatypeDefinitionEnumeration extends DatatypeDefinition {
    default EList<EnumValue> getSpecifiedValues() {
        return get(this, "specifiedValues");
    }

    class Impl extends ModelObject implements DatatypeDefinitionEnumeration {
    }
}
