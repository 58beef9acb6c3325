/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;

public interface RIFContent extends EObject {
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

    default EList<SpecGroup> getSpecGroups() {
        return get(this, "specGroups");
    }

    default EList<SpecHierarchyRoot> getSpecHierarchyRoots() {
        return get(this, "specHierarchyRoots");
    }

    default EList<SpecGroupHierarchyRoot> getSpecGroupHierarchyRoots() {
        return get(this, "specGroupHierarchyRoots");
    }

    class Impl extends ModelObject implements RIFContent {
    }
}
