/*
 * Adapts the untyped ITranslator calls to typed S and T methods. Any argument that is not an
 * instance of the stored source or target class is replaced by null before the abstract typed
 * methods run. The two protected helpers turn a mapped value into a TranslationResult by comparing
 * it with the current target and baselines.
 */
package com.cydevia.synchronizer.spi.translators;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.synchronizer.mapping.ITranslator;
import com.cydevia.synchronizer.mapping.TranslationResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypesafeTranslator<S, T, R> implements ITranslator<R>
{
    /**
     * Class tokens checked with isInstance. They should match S and T, because the later unchecked
     * casts rely only on this check.
     */
    private final Class<?> sourceType;
    private final Class<?> targetType;

    public TypesafeTranslator(final @NotNull Class<?> sourceType, final @NotNull Class<?> targetType)
    {
        super();
        this.sourceType = sourceType;
        this.targetType = targetType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public TranslationResult<R> translateBidirectional(@Nullable Object sourceBaseline, Object sourceValue, Object targetBaseline, Object targetValue)
    {
        // isInstance is false for null, so a null argument stays null. A value of a wrong type is
        // dropped the same way rather than raising an error.
        if (!sourceType.isInstance(sourceBaseline))
        {
            sourceBaseline = null;
        }
        if (!sourceType.isInstance(sourceValue))
        {
            sourceValue = null;
        }

        if (!targetType.isInstance(targetBaseline))
        {
            targetBaseline = null;
        }
        if (!targetType.isInstance(targetValue))
        {
            targetValue = null;
        }
        return translateBidirectionalTypesafe((S) sourceBaseline, (S) sourceValue, (T) targetBaseline, (T) targetValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public TranslationResult<R> translateUnidirectional(Object sourceValue, Object targetValue)
    {
        if (!sourceType.isInstance(sourceValue))
        {
            sourceValue = null;
        }
        if (!targetType.isInstance(targetValue))
        {
            targetValue = null;
        }
        return translateUnidirectionalTypesafe((S) sourceValue, (T) targetValue);
    }

    public abstract TranslationResult<R> translateBidirectionalTypesafe(S sourceBaseline, S sourceValue, T targetBaseline, T targetValue);

    public abstract TranslationResult<R> translateUnidirectionalTypesafe(S sourceValue, T targetValue);

    /**
     * The second flag is true when the mapped value differs from the target under
     * ObjectUtils.equalsWithNull. The third flag is always false here.
     */
    protected TranslationResult<R> createUnidirectionalResult(R mappedValue, T targetValue)
    {
        return new TranslationResult<R>(mappedValue, !ObjectUtils.equalsWithNull(mappedValue, targetValue), false);
    }

    /**
     * Example: source baseline "a", source "b", mapped "b", target baseline "a", target "a". This
     * gives flags true and false. With target "c", both flags are true because both sides changed
     * since their baselines.
     */
    protected TranslationResult<R> createBidirectionalResult(S sourceBaseline, S sourceValue, R mappedValue, T targetBaseline, T targetValue)
    {
        final boolean sourceModified = !ObjectUtils.equalsWithNull(sourceValue, sourceBaseline);

        return new TranslationResult<R>(mappedValue, //
                !ObjectUtils.equalsWithNull(mappedValue, targetValue) && sourceModified, //
                sourceModified && !ObjectUtils.equalsWithNull(targetValue, targetBaseline));
    }

}
