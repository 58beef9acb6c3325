/*
 * Converts HTML between HP ALM memos and Cydevia rich text in both directions, with a single regex
 * over img tags as the shared mechanism. Each direction can first put images from a baseline back
 * in place of placeholder text. It then rewrites every img through a replacement handler chosen by
 * its src, and finally normalises the markup: rich text keeps only the body content, and memos get
 * Latin-1 text without control characters or a head. Images that cannot be represented on the
 * other side become bracketed placeholder text, and a later run with that side's earlier value as
 * baseline restores the original img tags by position.
 */
package com.cydevia.synchronizer.proxy.hpalm.translators;

import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.ISynchronizationContext;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts between HP ALM memo HTML and Cydevia rich text. Images that cannot cross are turned
 * into bracketed placeholders, which are restored from the baseline on the way back.
 */
public class RichTextUtils {

    private static final String ATTACHMENT_PREFIX = "attachment:";

    private static final String MEMO_IMAGE_PREFIX = "file://[IMAGE_BASE_PATH_PLACEHOLDER]";
    private static final String MEMO_IMAGE_REPLACEMENT = "[Rich Text Image: Content is available in HP ALM]";

    private static final String EXTERNAL_IMAGE_FORMAT = "[External Image: See %s]";
    private static final String EXTERNAL_IMAGE_PATTERN = "\\[External Image: See .*?\\]";

    private static final String RICH_TEXT_ATTCHMENT_IMAGE_REPLACEMENT = "[Attachment Image: See attachment %s]";
    private static final String RICH_TEXT_ATTCHMENT_IMAGE_PATTERN = "\\[Attachment Image: See attachment .*?\\]";

    private static final Pattern IMAGE_PATTERN = Pattern.compile("<img([^>]*)src=\"((" + Pattern.quote(MEMO_IMAGE_PREFIX) + ")?" + "([^\"]*))\"([^>]*)>(</img>)?");

    private static final String HP_IMAGE_PREFIX = "RichContentImage_";

    private final ILogger log;

    @Inject
    public RichTextUtils(ISynchronizationContext context) {
        log = context.getLogger();
    }

    public String convertMemoContent(String value, String baseline) {
        if (value == null) {
            return null;
        }
        String result = value;
        if (baseline != null) {
            // Put back images from baseline
            result = reinsertRichTextImagesFromBaseline(baseline, result);
        }

        // Replace HP images with Cydevia URIs
        result = replaceImages(result, new IReplacementHandler() {
            @Override
            public String getReplacement(String src) {
                if (src.startsWith(ATTACHMENT_PREFIX)) {
                    // Attachment may have different path in different projects, but name
                    // identifies the object.
                    return "$0";
                } else if (src.startsWith(MEMO_IMAGE_PREFIX)) {
                    // The other attributes are kept through $1 and $5 and the prefix is dropped,
                    // so the example src above becomes "attachment:RichContentImage_1.png".
                    return "<img$1src=\"" + ATTACHMENT_PREFIX + "$4\"$5>";
                } else {
                    // Quoted because the handler's result is used as a replacement string, where a
                    // $ or backslash in the src would otherwise be read as a group reference or an
                    // escape.
                    return Matcher.quoteReplacement(String.format(EXTERNAL_IMAGE_FORMAT, src));
                }
            }
        });

        // Always remove markup surrounding rich text content
        result = HTMLHelper.getHTMLBodyContent(result);

        log.debug("Memo content:" + value);
        log.debug("Rich text content generated from memo: " + result);
        return result;
    }

    public String convertRichTextContent(String value, String baseline) {
        if (value == null) {
            return null;
        }
        String result = value;
        if (baseline != null) {
            // Put back images from baseline
            result = reinsertMemoImagesFromBaseline(baseline, result);
        }

        // Replace Cydevia images with HP URIs
        result = replaceImages(result, new IReplacementHandler() {
            @Override
            public String getReplacement(String src) {
                String attachmentName = com.cydevia.synchronizer.spi.translators.RichTextUtils.nameFromUrl(src);
                if (src.startsWith(MEMO_IMAGE_PREFIX)) {
                    return "$0";
                } else if (attachmentName == null) {
                    return Matcher.quoteReplacement(String.format(EXTERNAL_IMAGE_FORMAT, src));
                } else if (attachmentName.startsWith(HP_IMAGE_PREFIX)) {
                    return "<img$1src=\"" + MEMO_IMAGE_PREFIX + attachmentName + "\"$5>";
                } else {
                    return String.format(RICH_TEXT_ATTCHMENT_IMAGE_REPLACEMENT, attachmentName);
                }
            }
        });

        // Control characters, tabs and line breaks included, are removed, and every character
        // above U+00FF becomes "?", so only Latin-1 text reaches the memo.
        result = result
                .replaceAll("\\p{Cc}", "")
                .replaceAll("[^\\x00-\\xFF]", "?");

        result = alignToHPMemoHTML(result);

        log.debug("Rich text content: " + value);
        log.debug("Translated Memo content: " + result);
        return result;
    }

    private String reinsertMemoImagesFromBaseline(String baseline, String result) {
        Pattern richTextImagePattern = Pattern.compile(Pattern.quote(MEMO_IMAGE_REPLACEMENT) + "|" + EXTERNAL_IMAGE_PATTERN);
        return resinsertImagesFromBaseline(baseline, result, richTextImagePattern);
    }

    private String reinsertRichTextImagesFromBaseline(String baseline, String result) {
        Pattern richTextImagePattern = Pattern.compile(RICH_TEXT_ATTCHMENT_IMAGE_PATTERN + "|" + EXTERNAL_IMAGE_PATTERN);
        return resinsertImagesFromBaseline(baseline, result, richTextImagePattern);
    }

    private String resinsertImagesFromBaseline(String baseline, String result, Pattern richTextImagePattern) {
        List<String> baselineImages = loadBaselineImages(baseline);

        StringBuffer resultBuffer = new StringBuffer();
        Matcher richTextImageMatcher = richTextImagePattern.matcher(result);
        int imageIndex = 0;
        while (richTextImageMatcher.find()) {
            // The k-th placeholder gets the k-th baseline image. With three placeholders and two
            // baseline images, the first two are replaced and the third stays as text, because
            // appendTail copies the rest unchanged.
            if (imageIndex >= baselineImages.size()) {
                log.warn("Failed to replace image reference: Image not found in baseline.");
                break;
            }
            log.debug("Replacing " + richTextImageMatcher.group() + " with " + baselineImages.get(imageIndex));
            richTextImageMatcher.appendReplacement(resultBuffer, Matcher.quoteReplacement(baselineImages.get(imageIndex++)));
        }
        richTextImageMatcher.appendTail(resultBuffer);
        result = resultBuffer.toString();
        return result;
    }

    private List<String> loadBaselineImages(String baseline) {
        List<String> baselineImages = new LinkedList<String>();
        Matcher baselineImageMatcher = IMAGE_PATTERN.matcher(baseline);
        while (baselineImageMatcher.find()) {
            // Images whose src carries the memo prefix are skipped; the rest are kept in document
            // order, which is the order the placeholders are matched against.
            if (baselineImageMatcher.group(3) == null) {
                baselineImages.add(baselineImageMatcher.group());
            }
        }
        log.debug("Found images in baseline:" + baselineImages);
        return baselineImages;
    }

    private String replaceImages(String value, IReplacementHandler replacementHandler) {
        StringBuffer resultBuffer = new StringBuffer();
        Matcher imageMatcher = IMAGE_PATTERN.matcher(value);
        while (imageMatcher.find()) {
            String imageName = imageMatcher.group(2);
            // The handler's result is used as a replacement string: $0 keeps the whole tag
            // unchanged, and $1, $4 and $5 refer to the groups of IMAGE_PATTERN.
            String replacement = replacementHandler.getReplacement(imageName);
            imageMatcher.appendReplacement(resultBuffer, replacement);
        }
        imageMatcher.appendTail(resultBuffer);
        return resultBuffer.toString();
    }

    private interface IReplacementHandler {
        String getReplacement(String src);
    }

    @NotNull
    public static String alignToHPMemoHTML(@NotNull String html) {
        Document document = HTMLHelper.parseHTMLAsDOM(html);

        // remove <head> from html
        NodeList headNodes = document.getElementsByTagName("head");
        // Expects the parsed document to contain a head element; if it has none, item(0) returns
        // null and the removal throws.
        Node head = headNodes.item(0);
        head.getParentNode().removeChild(head);

        try {
            return HTMLHelper.convertToHTMLString(document, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
