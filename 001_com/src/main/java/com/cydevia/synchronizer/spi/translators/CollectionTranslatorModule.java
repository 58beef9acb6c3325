/*
 * Specialises the translator module for collection translators whose result is
 * CollectionUpdate<T>, always registering with both multi flags set. Guice needs the full generic
 * types for the translator and factory bindings. So the constructor reads T from the concrete
 * subclass's declaration and builds ITranslator<CollectionUpdate<T>> and
 * ITranslatorFactory<CollectionUpdate<T>> type literals, which the two getters return to the base
 * module's configure.
 */
package com.cydevia.synchronizer.spi.translators;

import com.google.inject.TypeLiteral;
import com.google.inject.util.Types;
import com.cydevia.synchronizer.mapping.ITranslator;
import com.cydevia.synchronizer.mapping.ITranslatorFactory;
import com.cydevia.synchronizer.model.CollectionUpdate;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Module for collectionTranslators.
 * Use a subclass of this to declare the actual translator.
 * The subclass should have access to the type parameter of the underlying translator.
 */
public abstract class CollectionTranslatorModule<T> extends BaseTranslatorModule<CollectionUpdate<T>> {

    private final TypeLiteral<ITranslator<CollectionUpdate<T>>> translatorType;
    private final TypeLiteral<ITranslatorFactory<CollectionUpdate<T>>> factoryType;

    @SuppressWarnings({ "serial", "unchecked" })
    public CollectionTranslatorModule(String sourceItemType, String targetItemType,
                                      Class<? extends ITranslator<CollectionUpdate<T>>> translatorClass) {
        super(sourceItemType, targetItemType, true, true, translatorClass);

        // Grab the actual type argument T from the subclass declaration
        ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
        // This only yields T when the runtime class directly extends CollectionTranslatorModule
        // with a concrete argument, e.g. class XModule extends CollectionTranslatorModule<String>.
        // A raw subclass gives a plain Class and the cast fails, and a deeper subclass would
        // supply its own parent's arguments instead.
        Type[] parameterTypes = type.getActualTypeArguments();

        Type colelctionUpdateType = Types.newParameterizedType(CollectionUpdate.class, parameterTypes[0]);
        translatorType =
                (TypeLiteral<ITranslator<CollectionUpdate<T>>>) TypeLiteral.get(Types.newParameterizedType(ITranslator.class,
                        colelctionUpdateType));

        factoryType =
                (TypeLiteral<ITranslatorFactory<CollectionUpdate<T>>>) TypeLiteral.get(Types.newParameterizedType(
                        ITranslatorFactory.class, colelctionUpdateType));
    }

    @Override
    protected TypeLiteral<ITranslator<CollectionUpdate<T>>> getTranslatorType() {
        return translatorType;
    }

    @Override
    protected TypeLiteral<ITranslatorFactory<CollectionUpdate<T>>> getFactoryType() {
        return factoryType;
    }
}
