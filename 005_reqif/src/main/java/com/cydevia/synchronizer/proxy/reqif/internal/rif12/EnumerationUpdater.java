/*
 * Supplies the RIF 1.2 specifics that the generic enumeration updater needs. It reads whether an
 * enumeration definition allows several values and which values its datatype allows, and gives
 * each allowed value's identifier. It also creates an empty enumeration attribute value and binds
 * it to its definition. These let the shared updater read an old value's entries and build a new
 * value without depending on RIF 1.2 types itself.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif12;

import com.cydevia.synchronizer.proxy.reqif.internal.AbstractEnumerationUpdater;

import java.util.Collection;

import org.eclipse.rmf.rif12.ExchangeFile.AttributeDefinitionEnumeration;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeValueEnumeration;
import org.eclipse.rmf.rif12.ExchangeFile.EnumValue;
import org.eclipse.rmf.rif12.ExchangeFile.ExchangeFileFactory;
import org.jetbrains.annotations.NotNull;

class EnumerationUpdater extends AbstractEnumerationUpdater<AttributeValueEnumeration, EnumValue, AttributeDefinitionEnumeration> {
    @Override
    protected boolean isMulti(@NotNull AttributeDefinitionEnumeration enumeration) {
        return enumeration.getMultiValued();
    }

    @Override
    @NotNull
    protected Collection<EnumValue> getSpecifiedValues(@NotNull AttributeDefinitionEnumeration enumeration) {
        // The allowed values belong to the definition's datatype, not to the definition itself, so
        // a definition with no type fails here.
        return enumeration.getType().getSpecifiedValues();
    }

    @Override
    @NotNull
    protected AttributeValueEnumeration createAttributeValue() {
        // The new value has no definition until setDefinition is called on it.
        return ExchangeFileFactory.eINSTANCE.createAttributeValueEnumeration();
    }

    @Override
    @NotNull
    protected String getId(@NotNull EnumValue specifiedValue) {
        return specifiedValue.getIdentifier();
    }

    @Override
    @NotNull
    protected Collection<EnumValue> getValues(@NotNull AttributeValueEnumeration oldValue) {
        return  oldValue.getValues();
    }

    @Override
    protected void setDefinition(@NotNull AttributeValueEnumeration enumValue, @NotNull AttributeDefinitionEnumeration enumeration) {
        enumValue.setDefinition(enumeration);
    }
}
