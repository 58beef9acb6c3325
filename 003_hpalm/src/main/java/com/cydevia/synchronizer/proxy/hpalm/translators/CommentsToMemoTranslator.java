/*
 * Turns a collection of comments into one rich-text memo. convert sorts the comments by creation
 * date and writes each one as an HTML block: author, date and subject in bold, escaped, with the
 * escaped text below. It then hands the page to RichTextUtils. Both translate methods use the same
 * conversion and differ only in the inherited result helper they call.
 */
package com.cydevia.synchronizer.proxy.hpalm.translators;

import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.proxy.cydevia.model.Comment;
import com.cydevia.synchronizer.spi.translators.TypesafeTranslator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * Translates Cydevia comments into one HP ALM memo: a block per comment, oldest first, with
 * author, date and subject as header and the comment text below.
 */
public class CommentsToMemoTranslator extends TypesafeTranslator<Collection<Comment>, String, String> {

    private final RichTextUtils richTextUtils;

    @Inject
    public CommentsToMemoTranslator(RichTextUtils richTextUtils) {
        // Uses the raw Collection.class because Java has no class literal for Collection<Comment>.
        super(Collection.class, String.class);
        this.richTextUtils = richTextUtils;
    }

    @Override
    public TranslationResult<String> translateBidirectionalTypesafe(Collection<Comment> sourceBaseline, Collection<Comment> sourceValue,
            String targetBaseline, String targetValue) {
        return createBidirectionalResult(sourceBaseline, sourceValue, convert(sourceValue), targetBaseline, targetValue);
    }

    @Override
    public TranslationResult<String> translateUnidirectionalTypesafe(Collection<Comment> sourceValue, String targetValue) {
        return createUnidirectionalResult(convert(sourceValue), targetValue);
    }

    private String convert(Collection<Comment> comments) {
        // No comments yield null, not an empty page.
        if (comments == null || comments.isEmpty()) {
            return null;
        }
        List<Comment> sorted = new ArrayList<Comment>(comments);
        // Null dates sort first. List.sort is stable, so comments with equal dates keep their
        // input order.
        sorted.sort(Comparator.comparing(Comment::getCreated, Comparator.nullsFirst(Comparator.<Date>naturalOrder())));
        // Each header reads the author, a comma, the date in this pattern, and a colon with the
        // subject when the subject is non-empty. A null date leaves only the author and the comma.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder html = new StringBuilder("<html><body>");
        for (Comment comment : sorted) {
            html.append("<div><b>").append(escape(comment.getAuthor())).append(", ");
            html.append(comment.getCreated() == null ? "" : format.format(comment.getCreated()));
            if (comment.getSubject() != null && !comment.getSubject().isEmpty()) {
                html.append(": ").append(escape(comment.getSubject()));
            }
            html.append("</b></div><div>").append(escape(comment.getText())).append("</div><br/>");
        }
        return richTextUtils.convertRichTextContent(html.append("</body></html>").toString(), null);
    }

    private static String escape(String text) {
        // & is replaced first; replacing it last would turn the &lt; just produced into &amp;lt;.
        // Null becomes the empty string.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
