/*
 * Maps a plain-text source to its HTML form, ignoring the target value; a null source is never
 * passed here.
 */
package com.cydevia.synchronizer.spi.translators;

import com.cydevia.core.util.types.Text;

public class TextToRichTextTranslator extends AbstractStringTranslator {

    @Override
    protected String mapValue(String sourceValue, String targetValue) {
        return Text.plain(sourceValue).convertToHTML().getContent();
    }

}
