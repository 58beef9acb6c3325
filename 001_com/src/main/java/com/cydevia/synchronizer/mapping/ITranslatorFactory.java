/*
 * Builds a translator for one source-to-target field pair. The @Assisted names let Guice assisted
 * injection tell apart the two field definitions and the two proxies, which share a type.
 */
package com.cydevia.synchronizer.mapping;

import com.google.inject.assistedinject.Assisted;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.Side;

import java.util.Collection;

public interface ITranslatorFactory<R>
{
    ITranslator<R> createTranslator(@Assisted("fromField") FieldDefinition fieldFrom, @Assisted("toField") FieldDefinition fieldTo, Side fromSide, Collection<ValueMapping> valueMappings, @Assisted("fromProxy") IProxy fromProxy, @Assisted("toProxy") IProxy toProxy);
}
