/*
 * Converts Cydevia rich text to HP ALM memo HTML in two stages. First HTML2MemoConverter rewrites
 * macro links, tables and result icons. Then RichTextUtils swaps images for memo images or
 * placeholder text and trims the markup to what a memo holds. Both translation directions share
 * these stages; the bidirectional one also passes the target baseline, so placeholders can turn
 * back into the memo's earlier images.
 */
package com.cydevia.synchronizer.proxy.hpalm.translators;

import com.google.inject.assistedinject.Assisted;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.ITransactionProxy;
import com.cydevia.synchronizer.proxy.cydevia.ICydeviaProxy;
import com.cydevia.synchronizer.spi.translators.TypesafeTranslator;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Translates from Cydevia RichText to HP ALM Memo.
 */
public class RichTextToMemoTranslator extends TypesafeTranslator<String, String, String> {
    @NotNull
    private final RichTextUtils richTextUtils;
    /**
     * Null when the source proxy is not a Cydevia proxy; convert then returns null, and so does
     * the translated value.
     */
    @Nullable
    private ICydeviaProxy fromProxy;
    @NotNull
    private final ITestManagementService testManagementService;
    @NotNull
    private final String baseUrl;
    @NotNull
    private final ISynchronizationContext context;

    @Inject
    public RichTextToMemoTranslator(@NotNull RichTextUtils richTextUtils, @Assisted("fromProxy") @Nullable IProxy fromProxy,
                                    @NotNull ITestManagementService testManagementService, @NotNull ISynchronizationContext context) {
        super(String.class, String.class);
        this.richTextUtils = richTextUtils;
        if (fromProxy instanceof ICydeviaProxy) {
            this.fromProxy = (ICydeviaProxy) fromProxy;
        }
        this.testManagementService = testManagementService;
        // Requires the base.url system property, because trim() throws when it is unset. A
        // trailing slash is dropped before the value is used as a prefix for icon paths.
        baseUrl = StringUtils.removeSuffix(System.getProperty("base.url").trim(), "/");
        this.context = context;
    }

    @Override
    public TranslationResult<String> translateBidirectionalTypesafe(String sourceBaseline, String sourceValue, String targetBaseline, String targetValue) {
        String sourceValuePrepared = convert(sourceValue);
        String convertRichTextContent = richTextUtils.convertRichTextContent(sourceValuePrepared, targetBaseline);
        return createBidirectionalResult(sourceBaseline, sourceValue, convertRichTextContent, targetBaseline, targetValue);
    }

    @Override
    public TranslationResult<String> translateUnidirectionalTypesafe(String sourceValue, String targetValue) {
        String sourceValuePrepared = convert(sourceValue);
        String convertRichTextContent = richTextUtils.convertRichTextContent(sourceValuePrepared, null);
        return createUnidirectionalResult(convertRichTextContent, targetValue);
    }

    private String convert(@Nullable String source) {
        String result = null;
        if (source != null && fromProxy != null) {
            // The cast on the next line needs the Cydevia proxy to also implement
            // ITransactionProxy; otherwise it throws ClassCastException.
            HpalmMacroLinkConverter converter = new HpalmMacroLinkConverter(ObjectUtils.notNull(fromProxy), testManagementService, baseUrl, context.getLogger());
            HTML2MemoConverter conv = new HTML2MemoConverter((ITransactionProxy) ObjectUtils.notNull(fromProxy), testManagementService, baseUrl, converter);
            result = conv.convert(source);
        }
        return result;
    }
}
