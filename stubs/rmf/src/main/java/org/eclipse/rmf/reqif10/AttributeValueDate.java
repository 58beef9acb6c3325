/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface AttributeValueDate extends AttributeValue {
    default XMLGregorianCalendar getTheValue() {
        return get(this, "theValue");
    }

    default void setTheValue(XMLGregorianCalendar value) {
        set(this, "theValue", value);
    }

    default AttributeDefinitionDate getDefinition() {
        return get(this, "definition");
    }

    default void setDefinition(AttributeDefinitionDate value) {
        set(this, "definition", value);
    }

    /**
     * This nested Impl is constructed directly, whereas RMF supplies instances from
     * ReqIF10Factory.
     */
    class Impl extends ModelObject implements AttributeValueDate {
    }
}
