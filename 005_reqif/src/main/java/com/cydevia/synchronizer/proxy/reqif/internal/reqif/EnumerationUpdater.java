/*
 * Adapts ReqIF enumeration attributes to the generic enumeration update logic. The allowed values
 * come from the definition's datatype and values are matched by identifier. New attribute values
 * are created through the EMF factory and then linked to their definition.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.reqif;

import com.cydevia.synchronizer.proxy.reqif.internal.AbstractEnumerationUpdater;

import java.util.Collection;

import org.eclipse.rmf.reqif10.AttributeDefinitionEnumeration;
import org.eclipse.rmf.reqif10.AttributeValueEnumeration;
import org.eclipse.rmf.reqif10.EnumValue;
import org.eclipse.rmf.reqif10.ReqIF10Factory;
import org.jetbrains.annotations.NotNull;

class EnumerationUpdater extends AbstractEnumerationUpdater<AttributeValueEnumeration, EnumValue, AttributeDefinitionEnumeration> {
    @Override
    protected boolean isMulti(@NotNull AttributeDefinitionEnumeration enumeration) {
        return enumeration.isMultiValued();
    }

    @Override
    @NotNull protected Collection<EnumValue> getSpecifiedValues(@NotNull AttributeDefinitionEnumeration enumeration) {
        // The allowed values sit on the datatype that the definition refers to, not on the
        // definition itself.
        return enumeration.getType().getSpecifiedValues();
    }

    @Override
    @NotNull protected AttributeValueEnumeration createAttributeValue() {
        // The value is created unbound; setDefinition later links it to its definition.
        return ReqIF10Factory.eINSTANCE.createAttributeValueEnumeration();
    }

    @Override
    @NotNull protected String getId(@NotNull EnumValue specifiedValue) {
        return specifiedValue.getIdentifier();
    }

    @Override
    @NotNull protected Collection<EnumValue> getValues(@NotNull AttributeValueEnumeration oldValue) {
        return oldValue.getValues();
    }

    @Override
    protected void setDefinition(@NotNull AttributeValueEnumeration enumValue, @NotNull AttributeDefinitionEnumeration enumeration) {
        enumValue.setDefinition(enumeration);
    }
}
