/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.ExchangeFile;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

/**
 * Offers setters but no getters for author, creationTime, identifier, sourceToolId, title and
 * version, unlike the real RMF RIF interface, which has a getter for each of these attributes.
 */
public interface RIF extends EObject {
    default void setAuthor(String value) {
        set(this, "author", value);
    }

    default void setCreationTime(XMLGregorianCalendar value) {
        set(this, "creationTime", value);
    }

    default void setIdentifier(String value) {
        set(this, "identifier", value);
    }

    default void setSourceToolId(String value) {
        set(this, "sourceToolId", value);
    }

    default void setTitle(String value) {
        set(this, "title", value);
    }

    default void setVersion(String value) {
        set(this, "version", value);
    }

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

    class Impl extends ModelObject implements RIF {
    }
}
