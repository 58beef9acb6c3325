/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.ExchangeFile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;

public interface SpecGroup extends SpecElementWithUserDefinedAttributes {
    default EList<RelationGroup> getRelationGroups() {
        return get(this, "relationGroups");
    }

    default EList<SpecObject> getSpecObjects() {
        return get(this, "specObjects");
    }

    class Impl extends ModelObject implements SpecGroup {
    }
}
