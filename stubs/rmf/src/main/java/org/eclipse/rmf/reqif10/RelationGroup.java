/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;

public interface RelationGroup extends Identifiable {
    default RelationGroupType getType() {
        return get(this, "type");
    }

    class Impl extends ModelObject implements RelationGroup {
    }
}
