/*
 * Trims surrounding whitespace from a String source value in both translation directions. It
 * leaves the change and update flags to the TypesafeTranslator helpers. A null source stays null.
 */
package com.cydevia.synchronizer.spi.translators;

import com.cydevia.synchronizer.mapping.TranslationResult;

import org.jetbrains.annotations.Nullable;

public class TrimTranslator extends TypesafeTranslator<String, String, String>
{
    public TrimTranslator()
    {
        super(String.class, String.class);
    }

    @Override
    public TranslationResult<String> translateBidirectionalTypesafe(final @Nullable String sourceBaseline,
            final @Nullable String sourceValue, final @Nullable String targetBaseline, final @Nullable String targetValue)
    {
        // The baselines and untrimmed source go to the helper, so a source change is measured on
        // raw text. Only the mapped value is trimmed.
        return createBidirectionalResult(sourceBaseline, sourceValue, translateValue(sourceValue), targetBaseline, targetValue);
    }

    @Override
    public TranslationResult<String> translateUnidirectionalTypesafe(final @Nullable String sourceValue, final @Nullable String targetValue)
    {
        // Example: source "  x " maps to "x". With target "x", the change flag is false.
        return createUnidirectionalResult(translateValue(sourceValue), targetValue);
    }

    private @Nullable String translateValue(final @Nullable String sourceValue)
    {
        return sourceValue == null ? null : sourceValue.trim();

    }

}
