/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface RIFHeader extends EObject {
    /**
     * Setters only here; the generated RMF interface also declares matching getters.
     */
    default void setCreationTime(XMLGregorianCalendar value) {
        set(this, "creationTime", value);
    }

    default void setSourceToolId(String value) {
        set(this, "sourceToolId", value);
    }

    class Impl extends ModelObject implements RIFHeader {
    }
}
