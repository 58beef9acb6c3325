/*
 * Supplies the RIF 1.1a details the generic enumeration updater needs. These are whether a
 * definition allows several values, which values its datatype permits, how a value is identified,
 * which values an existing attribute value holds, and how to create a new attribute value and bind
 * it to its definition.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif11a;

import com.cydevia.synchronizer.proxy.reqif.internal.AbstractEnumerationUpdater;
import com.cydevia.synchronizer.proxy.reqif.internal.XmlCalendarHelper;

import java.util.Collection;

import org.eclipse.rmf.rif11.ExchangeFile.AttributeDefinitionEnumeration;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeValueEnumeration;
import org.eclipse.rmf.rif11.ExchangeFile.EnumValue;
import org.eclipse.rmf.rif11.ExchangeFile.ExchangeFileFactory;
import org.jetbrains.annotations.NotNull;

public class EnumerationUpdater extends AbstractEnumerationUpdater<AttributeValueEnumeration, EnumValue, AttributeDefinitionEnumeration> {

    @Override
    protected boolean isMulti(@NotNull AttributeDefinitionEnumeration enumeration) {
        return enumeration.getMultiValued();
    }

    @Override
    @NotNull protected Collection<EnumValue> getSpecifiedValues(@NotNull AttributeDefinitionEnumeration enumeration) {
        // The permitted values come from the definition's datatype, not from the definition
        // itself.
        return enumeration.getType().getSpecifiedValues();
    }

    @Override
    @NotNull protected AttributeValueEnumeration createAttributeValue() {
        // A new value gets a fixed description and a last-change time of now. Its definition is
        // left unset here because setDefinition binds it as a separate step.
        AttributeValueEnumeration attributeValueEnumeration = ExchangeFileFactory.eINSTANCE
                .createAttributeValueEnumeration();
        attributeValueEnumeration.setDesc("cydevia_attribute_value_enumeration_desc");
        attributeValueEnumeration.setLastChange(XmlCalendarHelper.now());
        return attributeValueEnumeration;
    }

    @Override
    @NotNull protected String getId(@NotNull EnumValue specifiedValue) {
        // These identifiers are what the updater uses to tell permitted values apart.
        return specifiedValue.getIdentifier();
    }

    @Override
    @NotNull protected Collection<EnumValue> getValues(@NotNull AttributeValueEnumeration oldValue) {
        // Returns the collection held by the given value object as it is, without building a new
        // one.
        return oldValue.getValues();
    }

    @Override
    protected void setDefinition(@NotNull AttributeValueEnumeration enumValue, @NotNull AttributeDefinitionEnumeration enumeration) {
        enumValue.setDefinition(enumeration);
    }
}
