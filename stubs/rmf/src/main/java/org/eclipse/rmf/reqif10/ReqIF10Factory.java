/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.rmf.serialization.ModelFactory;

import static org.eclipse.rmf.serialization.ModelFactory.make;

/**
 * RMF's ReqIF10Factory has a create method for every model class, but this stub has only these:
 * there is no createReqIF, createSpecification, createAttributeDefinitionBoolean, or any
 * DatatypeDefinition creator except the enumeration one.
 */
public interface ReqIF10Factory extends EFactory {

    ReqIF10Factory eINSTANCE = new Impl();

    default AttributeDefinitionDate createAttributeDefinitionDate() {
        return make(this, "AttributeDefinitionDate");
    }

    default AttributeDefinitionEnumeration createAttributeDefinitionEnumeration() {
        return make(this, "AttributeDefinitionEnumeration");
    }

    default AttributeDefinitionInteger createAttributeDefinitionInteger() {
        return make(this, "AttributeDefinitionInteger");
    }

    default AttributeDefinitionReal createAttributeDefinitionReal() {
        return make(this, "AttributeDefinitionReal");
    }

    default AttributeDefinitionString createAttributeDefinitionString() {
        return make(this, "AttributeDefinitionString");
    }

    default AttributeDefinitionXHTML createAttributeDefinitionXHTML() {
        return make(this, "AttributeDefinitionXHTML");
    }

    default AttributeValueBoolean createAttributeValueBoolean() {
        return make(this, "AttributeValueBoolean");
    }

    default AttributeValueDate createAttributeValueDate() {
        return make(this, "AttributeValueDate");
    }

    default AttributeValueEnumeration createAttributeValueEnumeration() {
        return make(this, "AttributeValueEnumeration");
    }

    default AttributeValueInteger createAttributeValueInteger() {
        return make(this, "AttributeValueInteger");
    }

    default AttributeValueReal createAttributeValueReal() {
        return make(this, "AttributeValueReal");
    }

    default AttributeValueString createAttributeValueString() {
        return make(this, "AttributeValueString");
    }

    default AttributeValueXHTML createAttributeValueXHTML() {
        return make(this, "AttributeValueXHTML");
    }

    default DatatypeDefinitionEnumeration createDatatypeDefinitionEnumeration() {
        return make(this, "DatatypeDefinitionEnumeration");
    }

    default EmbeddedValue createEmbeddedValue() {
        return make(this, "EmbeddedValue");
    }

    default EnumValue createEnumValue() {
        return make(this, "EnumValue");
    }

    default SpecHierarchy createSpecHierarchy() {
        return make(this, "SpecHierarchy");
    }

    default SpecObject createSpecObject() {
        return make(this, "SpecObject");
    }

    default SpecRelation createSpecRelation() {
        return make(this, "SpecRelation");
    }

    default SpecRelationType createSpecRelationType() {
        return make(this, "SpecRelationType");
    }

    default XhtmlContent createXhtmlContent() {
        return make(this, "XhtmlContent");
    }

    class Impl extends ModelFactory implements ReqIF10Factory {
        Impl() {
            super(() -> ReqIF10Package.eINSTANCE);
        }
    }
}
