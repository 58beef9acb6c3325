/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.rmf.reqif10.impl.AttributeDefinitionBooleanImpl;
import org.eclipse.rmf.reqif10.impl.AttributeDefinitionDateImpl;
import org.eclipse.rmf.reqif10.impl.AttributeDefinitionIntegerImpl;
import org.eclipse.rmf.reqif10.impl.AttributeDefinitionRealImpl;
import org.eclipse.rmf.serialization.ModelPackage;

/**
 * The ReqIF 1.0 model and its XML form (namespace http://www.omg.org/spec/ReqIF/20110401/reqif.xsd). Tool
 * extensions are not part of the model.
 */
public interface ReqIF10Package extends EPackage {

    /**
     * RMF's ReqIF10Package declares an int id constant for every class and feature, and a getter
     * for each EClass, EAttribute and EReference. This stub declares none of them, so code that
     * uses those ids or getters compiles only against the real package.
     */
    ReqIF10Package eINSTANCE = new Impl();

    class Impl extends ModelPackage implements ReqIF10Package {
        Impl() {
            super("http://www.omg.org/spec/ReqIF/20110401/reqif.xsd", "reqif", ReqIF10Factory.eINSTANCE,
                    "org.eclipse.rmf.reqif10", "http://www.w3.org/1999/xhtml");
            define("""
                    ReqIF theHeader:+ReqIFHeader coreContent:+ReqIFContent
                    ReqIFHeader identifier:@S! comment:S creationTime:T! repositoryId:S reqIFToolId:S! reqIFVersion:S!=1.0 sourceToolId:S! title:S!
                    ReqIFContent datatypes:+DatatypeDefinition* specTypes:+SpecType* specObjects:+SpecObject* specRelations:+SpecRelation* specifications:+Specification* specRelationGroups:+RelationGroup*
                    Identifiable!# alternativeID:+AlternativeID desc:@S identifier:@S! lastChange:@T! longName:@S
                    AlternativeID identifier:@S!
                    AccessControlledElement<Identifiable! isEditable:@B
                    AttributeDefinition<AccessControlledElement!
                    AttributeDefinitionBoolean<AttributeDefinition defaultValue:+AttributeValueBoolean type:-DatatypeDefinitionBoolean
                    AttributeDefinitionDate<AttributeDefinition defaultValue:+AttributeValueDate type:-DatatypeDefinitionDate
                    AttributeDefinitionEnumeration<AttributeDefinition defaultValue:+AttributeValueEnumeration multiValued:@B! type:-DatatypeDefinitionEnumeration
                    AttributeDefinitionInteger<AttributeDefinition defaultValue:+AttributeValueInteger type:-DatatypeDefinitionInteger
                    AttributeDefinitionReal<AttributeDefinition defaultValue:+AttributeValueReal type:-DatatypeDefinitionReal
                    AttributeDefinitionString<AttributeDefinition defaultValue:+AttributeValueString type:-DatatypeDefinitionString
                    AttributeDefinitionXHTML<AttributeDefinition defaultValue:+AttributeValueXHTML type:-DatatypeDefinitionXHTML
                    AttributeValue!
                    AttributeValueBoolean<AttributeValue theValue:@B! definition:-AttributeDefinitionBoolean
                    AttributeValueDate<AttributeValue theValue:@T! definition:-AttributeDefinitionDate
                    AttributeValueEnumeration<AttributeValue definition:-AttributeDefinitionEnumeration values:-EnumValue*
                    AttributeValueInteger<AttributeValue theValue:@I!=0 definition:-AttributeDefinitionInteger
                    AttributeValueReal<AttributeValue theValue:@D!=0 definition:-AttributeDefinitionReal
                    AttributeValueString<AttributeValue theValue:@S! definition:-AttributeDefinitionString
                    AttributeValueXHTML<AttributeValue isSimplified:@B definition:-AttributeDefinitionXHTML theOriginalValue:+XhtmlContent theValue:+XhtmlContent
                    XhtmlContent%
                    DatatypeDefinition<Identifiable!
                    DatatypeDefinitionBoolean<DatatypeDefinition
                    DatatypeDefinitionDate<DatatypeDefinition
                    DatatypeDefinitionEnumeration<DatatypeDefinition specifiedValues:+EnumValue*
                    DatatypeDefinitionInteger<DatatypeDefinition max:@I min:@I
                    DatatypeDefinitionReal<DatatypeDefinition accuracy:@I max:@D min:@D
                    DatatypeDefinitionString<DatatypeDefinition maxLength:@I
                    DatatypeDefinitionXHTML<DatatypeDefinition
                    EnumValue<Identifiable properties:+EmbeddedValue
                    EmbeddedValue key:@I! otherContent:@S!
                    SpecType<Identifiable! specAttributes:+AttributeDefinition*
                    SpecObjectType<SpecType
                    SpecRelationType<SpecType
                    SpecificationType<SpecType
                    RelationGroupType<SpecType
                    SpecElementWithAttributes<Identifiable! values:+AttributeValue*
                    SpecObject<SpecElementWithAttributes type:-SpecObjectType
                    SpecRelation<SpecElementWithAttributes source:-SpecObject target:-SpecObject type:-SpecRelationType
                    Specification<SpecElementWithAttributes children:+SpecHierarchy* type:-SpecificationType
                    SpecHierarchy<AccessControlledElement children:+SpecHierarchy* editableAtts:-AttributeDefinition* isTableInternal:@B object:-SpecObject
                    RelationGroup<Identifiable sourceSpecification:-Specification specRelations:-SpecRelation* targetSpecification:-Specification type:-RelationGroupType
                    """, null, AttributeDefinitionBooleanImpl.class, AttributeDefinitionDateImpl.class,
                    AttributeDefinitionIntegerImpl.class, AttributeDefinitionRealImpl.class);
        }
    }
}
