/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.rmf.serialization.ModelFactory;

import static org.eclipse.rmf.serialization.ModelFactory.make;

public interface ExchangeFileFactory extends EFactory {

    ExchangeFileFactory eINSTANCE = new Impl();

    default AttributeDefinitionComplex createAttributeDefinitionComplex() {
        return make(this, "AttributeDefinitionComplex");
    }

    default AttributeDefinitionEnumeration createAttributeDefinitionEnumeration() {
        return make(this, "AttributeDefinitionEnumeration");
    }

    default AttributeDefinitionSimple createAttributeDefinitionSimple() {
        return make(this, "AttributeDefinitionSimple");
    }

    default AttributeValueEmbeddedDocument createAttributeValueEmbeddedDocument() {
        return make(this, "AttributeValueEmbeddedDocument");
    }

    default AttributeValueEnumeration createAttributeValueEnumeration() {
        return make(this, "AttributeValueEnumeration");
    }

    default AttributeValueSimple createAttributeValueSimple() {
        return make(this, "AttributeValueSimple");
    }

    default DatatypeDefinitionDate createDatatypeDefinitionDate() {
        return make(this, "DatatypeDefinitionDate");
    }

    default DatatypeDefinitionDocument createDatatypeDefinitionDocument() {
        return make(this, "DatatypeDefinitionDocument");
    }

    default DatatypeDefinitionEnumeration createDatatypeDefinitionEnumeration() {
        return make(this, "DatatypeDefinitionEnumeration");
    }

    default DatatypeDefinitionInteger createDatatypeDefinitionInteger() {
        return make(this, "DatatypeDefinitionInteger");
    }

    default DatatypeDefinitionReal createDatatypeDefinitionReal() {
        return make(this, "DatatypeDefinitionReal");
    }

    default DatatypeDefinitionString createDatatypeDefinitionString() {
        return make(this, "DatatypeDefinitionString");
    }

    default EnumValue createEnumValue() {
        return make(this, "EnumValue");
    }

    default RIF createRIF() {
        return make(this, "RIF");
    }

    default RIFContent createRIFContent() {
        return make(this, "RIFContent");
    }

    default RIFHeader createRIFHeader() {
        return make(this, "RIFHeader");
    }

    default RelationGroup createRelationGroup() {
        return make(this, "RelationGroup");
    }

    default SpecGroup createSpecGroup() {
        return make(this, "SpecGroup");
    }

    default SpecHierarchy createSpecHierarchy() {
        return make(this, "SpecHierarchy");
    }

    default SpecHierarchyRoot createSpecHierarchyRoot() {
        return make(this, "SpecHierarchyRoot");
    }

    default SpecObject createSpecObject() {
        return make(this, "SpecObject");
    }

    default SpecRelation createSpecRelation() {
        return make(this, "SpecRelation");
    }

    default SpecType createSpecType() {
        return make(this, "SpecType");
    }

    class Impl extends ModelFactory implements ExchangeFileFactory {
        Impl() {
            super(() -> ExchangeFilePackage.eINSTANCE);
        }
    }
}
