/*
 * Gives a Guice translator module the TypeLiterals for ITranslator<R> and ITranslatorFactory<R>,
 * built from the type argument of the subclass's own declaration. The constructor builds both
 * literals once through reflection, and the two overridden getters hand them to
 * BaseTranslatorModule. The second constructor sets both multiple-member flags to false.
 */
package com.cydevia.synchronizer.spi.translators;

import com.google.inject.TypeLiteral;
import com.google.inject.util.Types;
import com.cydevia.synchronizer.mapping.ITranslator;
import com.cydevia.synchronizer.mapping.ITranslatorFactory;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

public abstract class TranslatorModule<R> extends BaseTranslatorModule<R>
{
    /**
     * Built in the constructor from the subclass's first type argument, for example
     * ITranslator<String> when the subclass declares TranslatorModule<String>.
     */
    private final TypeLiteral<ITranslator<R>> translatorType;
    private final TypeLiteral<ITranslatorFactory<R>> factoryType;

    @SuppressWarnings("unchecked")
    public TranslatorModule(final @NotNull String sourceItemType, final @NotNull String targetItemType,
            final @NotNull Class<? extends ITranslator<R>> translatorClass, final boolean allowMultipleSourceMembers,
            final boolean allowMultipleTargetMembers)
    {
        super(sourceItemType, targetItemType, allowMultipleSourceMembers, allowMultipleTargetMembers, translatorClass);
        // The runtime class must extend TranslatorModule directly with a concrete type argument. A
        // raw superclass makes this cast throw ClassCastException. A subclass of a subclass would
        // read the intermediate class's arguments instead.
        final ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
        final Type[] parameterTypes = type.getActualTypeArguments();
        // Types.newParameterizedType rebuilds ITranslator<X> around the discovered argument X,
        // because R itself is erased at runtime.
        translatorType = (TypeLiteral<ITranslator<R>>) TypeLiteral.get(Types.newParameterizedType(ITranslator.class, parameterTypes[0]));
        factoryType = (TypeLiteral<ITranslatorFactory<R>>) TypeLiteral.get(Types.newParameterizedType(ITranslatorFactory.class, parameterTypes[0]));
    }

    public TranslatorModule(final @NotNull String sourceItemType, final @NotNull String targetItemType,
            final @NotNull Class<? extends ITranslator<R>> translatorClass)
    {
        this(sourceItemType, targetItemType, translatorClass, false, false);
    }

    @Override
    protected @NotNull TypeLiteral<ITranslator<R>> getTranslatorType()
    {
        return translatorType;
    }

    @Override
    protected @NotNull TypeLiteral<ITranslatorFactory<R>> getFactoryType()
    {
        return factoryType;
    }

}
