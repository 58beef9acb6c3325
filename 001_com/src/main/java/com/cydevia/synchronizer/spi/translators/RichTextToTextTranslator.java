/*
 * Maps an HTML source string to its plain-text rendering, ignoring the target value; null sources
 * never reach mapValue.
 */
package com.cydevia.synchronizer.spi.translators;

import com.cydevia.core.util.types.Text;

public class RichTextToTextTranslator extends AbstractStringTranslator {

    @Override
    protected String mapValue(String sourceValue, String targetValue) {
        return Text.html(sourceValue).convertToPlainText().getContent();
    }

}
