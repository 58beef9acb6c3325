/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.ExchangeFile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

/**
 * Offers setTargetGroup without a matching getTargetGroup, unlike the real RMF RelationGroup
 * interface.
 */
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

    default void setTargetGroup(SpecGroup value) {
        set(this, "targetGroup", value);
    }

    class Impl extends ModelObject implements RelationGroup {
    }
}
