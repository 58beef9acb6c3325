/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10.common.util;

import org.eclipse.rmf.reqif10.AttributeDefinition;
import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.DatatypeDefinition;
import org.eclipse.rmf.serialization.ModelObject;

public final class ReqIF10Util {

    private ReqIF10Util() {
    }

    /** The datatype of any kind of attribute definition. */
    public static DatatypeDefinition getDatatypeDefinition(AttributeDefinition attributeDefinition) {
        return ModelObject.get(attributeDefinition, "type");
    }

    /** The definition of any kind of attribute value. */
    public static AttributeDefinition getAttributeDefinition(AttributeValue attributeValue) {
        return ModelObject.get(attributeValue, "definition");
    }
}
