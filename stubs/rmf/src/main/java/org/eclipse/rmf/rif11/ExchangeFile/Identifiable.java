/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.ExchangeFile;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.ecore.EObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

/**
 * Offers setters but no getters for lastChange and desc, unlike the real RMF Identifiable
 * interface, which has getters for both.
 */
public interface Identifiable extends EObject {
    default String getIdentifier() {
        return get(this, "identifier");
    }

    default void setIdentifier(String value) {
        set(this, "identifier", value);
    }

    default String getLongName() {
        return get(this, "longName");
    }

    default void setLongName(String value) {
        set(this, "longName", value);
    }

    default void setLastChange(XMLGregorianCalendar value) {
        set(this, "lastChange", value);
    }

    default void setDesc(String value) {
        set(this, "desc", value);
    }
}
