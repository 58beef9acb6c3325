/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.rmf.rif12.EA_AUTOSARM2_Types_Package.DatatypeDefinitionDateFormatEnum;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;

public interface DatatypeDefinitionDate extends DatatypeDefinitionSimple {
    default DatatypeDefinitionDateFormatEnum getFormat() {
        return get(this, "format");
    }

    class Impl extends ModelObject implements DatatypeDefinitionDate {
    }
}
