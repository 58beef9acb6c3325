/*
 * Base for string-to-string translators. Both translate methods pass a non-null source through the
 * subclass's mapValue, then hand the mapped value to the result builders inherited from
 * TypesafeTranslator, so a subclass only supplies the per-value mapping.
 */
package com.cydevia.synchronizer.spi.translators;

import com.cydevia.synchronizer.mapping.TranslationResult;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractStringTranslator extends TypesafeTranslator<String, String, String> {

    public AbstractStringTranslator() {
        super(String.class, String.class);
    }

    @Override
    public TranslationResult<String> translateBidirectionalTypesafe(@Nullable String sourceBaseline,
                                                                    @Nullable String sourceValue,
                                                                    @Nullable String targetBaseline,
                                                                    @Nullable String targetValue) {
        // A null source skips mapValue and maps straight to null, so these calls never hand
        // mapValue a null source; the target value passed along may still be null.
        String mappedValue = sourceValue == null ? null : mapValue(sourceValue, targetValue);
        return this.createBidirectionalResult(sourceBaseline, sourceValue, mappedValue, targetBaseline, targetValue);
    }

    @Override
    public TranslationResult<String> translateUnidirectionalTypesafe(@Nullable String sourceValue, @Nullable String targetValue) {
        String mappedValue = sourceValue == null ? null : mapValue(sourceValue, targetValue);
        return this.createUnidirectionalResult(mappedValue, targetValue);
    }

    protected abstract String mapValue(String sourceValue, String targetValue);

}
