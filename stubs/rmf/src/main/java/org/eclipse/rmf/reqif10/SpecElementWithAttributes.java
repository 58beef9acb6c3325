/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.common.util.EList;

import static org.eclipse.rmf.serialization.ModelObject.get;

public interface SpecElementWithAttributes extends Identifiable {
    default EList<AttributeValue> getValues() {
        return get(this, "values");
    }
}
