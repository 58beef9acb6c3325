/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

/**
 * Only the identifier has a getter here; RMF also has getTitle and getCreationTime.
 */
public interface ReqIFHeader extends EObject {
    default String getIdentifier() {
        return get(this, "identifier");
    }

    default void setIdentifier(String value) {
        set(this, "identifier", value);
    }

    default void setCreationTime(XMLGregorianCalendar value) {
        set(this, "creationTime", value);
    }

    default void setTitle(String value) {
        set(this, "title", value);
    }

    class Impl extends ModelObject implements ReqIFHeader {
    }
}
