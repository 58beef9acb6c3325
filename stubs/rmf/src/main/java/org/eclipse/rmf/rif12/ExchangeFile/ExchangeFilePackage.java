/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.rmf.rif12.EA_AUTOSARM2_Types_Package.DatatypeDefinitionDateFormatEnum;
import org.eclipse.rmf.rif12.resource.extensions.RifToolExtensionAnyImpl;
import org.eclipse.rmf.rif12.resource.extensions.XhtmlContentAnyImpl;
import org.eclipse.rmf.serialization.ModelPackage;

/**
 * The RIF 1.2 model and its XML form (namespace http://automotive-his.de/200807/rif).
 */
public interface ExchangeFilePackage extends EPackage {

    ExchangeFilePackage eINSTANCE = new Impl();

    class Impl extends ModelPackage implements ExchangeFilePackage {
        Impl() {
            super("http://automotive-his.de/200807/rif", "rif", ExchangeFileFactory.eINSTANCE, "org.eclipse.rmf.rif12.ExchangeFile",
                    "http://automotive-his.de/200706/rif-xhtml");
            define("""
                    RIF theHeader:+RIFHeader coreContent:+RIFContent toolExtensions:+RifToolExtensionAny
                    RIFHeader comment:S creationTime:T! identifier:S! repositoryId:S rifToolId:S! rifVersion:S!=1.2 sourceToolId:S! title:S!
                    RIFContent datatypes:+DatatypeDefinition* specTypes:+SpecType* specObjects:+SpecObject* specRelations:+SpecRelation* specGroups:+SpecGroup* specHierarchyRoots:+SpecHierarchyRoot* specGroupHierarchyRoots:+SpecGroupHierarchyRoot*
                    RifToolExtensionAny=RIF-TOOL-EXTENSION~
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
                    SpecGroupHierarchyRoot<SpecElementWithUserDefinedAttributes
                    RelationGroup<Identifiable relationType:-SpecType specRelations:-SpecRelation*
                    """, DatatypeDefinitionDateFormatEnum.class, XhtmlContentAnyImpl.class, RifToolExtensionAnyImpl.class);
        }
    }
}
