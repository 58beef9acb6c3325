/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;

public interface ReqIFContent extends EObject {
    default EList<DatatypeDefinition> getDatatypes() {
        return get(this, "datatypes");
    }

    default EList<SpecType> getSpecTypes() {
        return get(this, "specTypes");
    }

    default EList<SpecObject> getSpecObjects() {
        return get(this, "specObjects");
    }

    default EList<SpecRelation> getSpecRelations() {
        return get(this, "specRelations");
    }

    default EList<Specification> getSpecifications() {
        return get(this, "specifications");
    }

    default EList<RelationGroup> getSpecRelationGroups() {
        return get(this, "specRelationGroups");
    }

    class Impl extends ModelObject implements ReqIFContent {
    }
}
