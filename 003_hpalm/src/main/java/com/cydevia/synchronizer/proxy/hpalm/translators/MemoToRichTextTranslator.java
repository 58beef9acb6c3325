package com.cydevia.synchronizer.proxy.hpalm.translators;

import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.spi.translators.TypesafeTranslator;

import javax.inject.Inject;

/**
 * Translates from HP ALM Memo to Cydevia RichText.
 */
public class MemoToRichTextTranslator extends TypesafeTranslator<String, String, String> {

    private final RichTextUtils richTextUtils;

    @Inject
    public MemoToRichTextTranslator(RichTextUtils richTextUtils) {
        super(String.class, String.class);
        this.richTextUtils = richTextUtils;
    }

    @Override
    public TranslationResult<String> translateBidirectionalTypesafe(String sourceBaseline, String sourceValue, String targetBaseline, String targetValue) {
        // The target baseline is the earlier Cydevia value. Placeholders that stand for images
        // are swapped back for that value's images.
        return createBidirectionalResult(sourceBaseline, sourceValue, richTextUtils.convertMemoContent(sourceValue, targetBaseline), targetBaseline, targetValue);
    }

    @Override
    public TranslationResult<String> translateUnidirectionalTypesafe(String sourceValue, String targetValue) {
        // With no baseline, image placeholders stay as plain text.
        return createUnidirectionalResult(richTextUtils.convertMemoContent(sourceValue, null), targetValue);
    }

}
