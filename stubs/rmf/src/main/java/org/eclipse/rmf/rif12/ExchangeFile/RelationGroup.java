/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface RelationGroup extends Identifiable {
    default SpecType getRelationType() {
        return get(this, "relationType");
    }

    default void setRelationType(SpecType value) {
        set(this, "relationType", value);
    }

    default EList<SpecRelation> getSpecRelations() {
        return get(this, "specRelations");
    }

    class Impl extends ModelObject implements RelationGroup {
    }
}
