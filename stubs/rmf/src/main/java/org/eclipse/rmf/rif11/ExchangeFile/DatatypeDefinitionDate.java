/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.ExchangeFile;

import org.eclipse.rmf.rif11.EA_AUTOSARM2_Types_Package.DatatypeDefinitionDateFormatEnum;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface DatatypeDefinitionDate extends DatatypeDefinitionSimple {
    default DatatypeDefinitionDateFormatEnum getFormat() {
        return get(this, "format");
    }

    default void setFormat(DatatypeDefinitionDateFormatEnum value) {
        set(this, "format", value);
    }

    class Impl extends ModelObject implements DatatypeDefinitionDate {
    }
}
