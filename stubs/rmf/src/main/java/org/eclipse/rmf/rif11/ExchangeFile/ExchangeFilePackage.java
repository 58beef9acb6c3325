/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.ExchangeFile;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.rmf.rif11.EA_AUTOSARM2_Types_Package.DatatypeDefinitionDateFormatEnum;
import org.eclipse.rmf.rif11.resource.XhtmlContentAnyImpl;
import org.eclipse.rmf.serialization.ModelPackage;

/**
 * The RIF 1.1a model and its XML form (namespace http://automotive-his.de/200706/rif).
 */
public interface ExchangeFilePackage extends EPackage {

    ExchangeFilePackage eINSTANCE = new Impl();

    /**
     * The model is built at runtime from the text below, so none of the per-class getters and
     * feature ID constants of RMF's generated package interface exist here.
     */
    class Impl extends ModelPackage implements ExchangeFilePackage {
        Impl() {
            super("http://automotive-his.de/200706/rif", "rif", ExchangeFileFactory.eINSTANCE, "org.eclipse.rmf.rif11.ExchangeFile",
                    "http://automotive-his.de/200706/rif-xhtml");
            define("""
                    RIF author:S comment:S creationTime:T! identifier:S! sourceToolId:S! title:S! version:S!=1.1a datatypes:+DatatypeDefinition* specTypes:+SpecType* specObjects:+SpecObject* specRelations:+SpecRelation* specGroups:+SpecGroup* specHierarchyRoots:+SpecHierarchyRoot*
                    Identifiable!# desc:S identifier:S! lastChange:T! longName:S
                    DatatypeDefinition<Identifiable!
                    DatatypeDefinitionSimple<DatatypeDefinition!
                    DatatypeDefinitionBoolean<DatatypeDefinitionSimple
                    DatatypeDefinitionDate<DatatypeDefinitionSimple format:F=W3C
                    DatatypeDefinitionInteger<DatatypeDefinitionSimple max:I min:I
                    DatatypeDefinitionReal<DatatypeDefinitionSimple accuracy:I max:D min:D
                    DatatypeDefinitionString<DatatypeDefinitionSimple maxLength:I
                    DatatypeDefinitionDocument<DatatypeDefinition embedded:B
                    DatatypeDefinitionEnumeration<DatatypeDefinition specifiedValues:+EnumValue*
                    EnumValue<Identifiable properties:+EmbeddedValue
                    EmbeddedValue key:I! otherContent:S!
                    SpecType<Identifiable specAttributes:+AttributeDefinition*
                    AttributeDefinition<Identifiable!
                    AttributeDefinitionSimple<AttributeDefinition type:-DatatypeDefinitionSimple
                    AttributeDefinitionComplex<AttributeDefinition type:-DatatypeDefinitionDocument
                    AttributeDefinitionEnumeration<AttributeDefinition multiValued:B type:-DatatypeDefinitionEnumeration
                    AttributeValue! desc:S lastChange:T
                    AttributeValueSimple<AttributeValue definition:-AttributeDefinitionSimple theValue:S
                    AttributeValueEnumeration<AttributeValue definition:-AttributeDefinitionEnumeration values:-EnumValue*
                    AttributeValueEmbeddedDocument<AttributeValue definition:-AttributeDefinitionComplex xhtmlContent:+XhtmlContentAny
                    XhtmlContentAny~
                    SpecElementWithUserDefinedAttributes<Identifiable! type:-SpecType values:+AttributeValue*
                    SpecObject<SpecElementWithUserDefinedAttributes
                    SpecRelation<SpecElementWithUserDefinedAttributes source:-SpecObject target:-SpecObject
                    SpecGroup<SpecElementWithUserDefinedAttributes relationGroups:+RelationGroup* specObjects:-SpecObject*
                    SpecHierarchyRoot<SpecElementWithUserDefinedAttributes children:+SpecHierarchy*
                    SpecHierarchy<SpecElementWithUserDefinedAttributes children:+SpecHierarchy* object:-SpecObject
                    RelationGroup<Identifiable relationType:-SpecType specRelations:-SpecRelation* targetGroup:-SpecGroup
                    """, DatatypeDefinitionDateFormatEnum.class, XhtmlContentAnyImpl.class);
        }
    }
}
