/*
 * Maps a source string to one line by turning each line break into a space and trimming; a result
 * with nothing left becomes null.
 */
package com.cydevia.synchronizer.spi.translators;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextToStringTranslator extends AbstractStringTranslator
{
    @Override
    protected @Nullable String mapValue(final @NotNull String sourceValue, final @Nullable String targetValue)
    {
        // Each CR and LF is replaced on its own, so "a\r\nb" becomes "a  b"; only the ends are
        // trimmed, so inner double spaces stay.
        String cleanedValue = sourceValue.replaceAll("[\n\r]", " ").trim();
        return cleanedValue.isEmpty() ? null : cleanedValue;
    }
}
