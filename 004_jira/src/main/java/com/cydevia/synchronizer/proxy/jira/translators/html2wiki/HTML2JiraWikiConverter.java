/*
 * Walks the jsoup parse of the HTML depth-first, appending JIRA wiki markup to one StringBuilder.
 * For each element, the style tags of its style attribute open first, then its Tag opens and
 * processes it. Its children follow unless the Tag stops descent. Closing runs in reverse: the Tag
 * first, then the styles, last opened first. A final pass collapses blank-line runs and trims the
 * result.
 */
package com.cydevia.synchronizer.proxy.jira.translators.html2wiki;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.proxy.cydevia.ICydeviaProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Converts Cydevia rich text (HTML) to JIRA wiki markup. Each element is written by the Tag of its
 * name, wrapped by the StyleTags of its style attribute; elements without a Tag add no markup.
 */
public class HTML2JiraWikiConverter {

    /**
     * Elements that start on a new line: convert adds a newline before them unless the output is
     * empty or already ends with one.
     */
    private static final Set<String> BLOCKS = Set.of("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "table", "ul", "ol", "li", "pre", "tr");

    private final Map<String, Tag> tags = new HashMap<>();

    private final Map<String, StyleTag> styleTags = new LinkedHashMap<>();

    @NotNull
    private final String baseUrl;

    public HTML2JiraWikiConverter(@NotNull ICydeviaProxy cydeviaProxy, @NotNull ITestManagementService testManagementService, @NotNull String baseUrl,
            @NotNull ILogger logger) {
        this.baseUrl = baseUrl;
        tags.put("br", new BrTag());
        tags.put("img", new ImgTag());
        tags.put("span", new SpanTag(new JiraMacroLinkConverter(cydeviaProxy, testManagementService, baseUrl, logger)));
        // Header cells open with || and data cells with |. tr only ends the row with a newline.
        tags.put("th", new ThTdTag("||"));
        tags.put("td", new ThTdTag("|"));
        tags.put("tr", new OpenCloseTag("", "\n"));
        // Each name gets the same marker on both sides, e.g. <strong>x</strong> becomes *x*.
        put("*", "b", "strong");
        put("_", "i", "em");
        put("+", "u", "ins");
        put("-", "s", "strike", "del");
        put("^", "sup");
        put("~", "sub");
        for (int level = 1; level <= 6; level++) {
            tags.put("h" + level, new OpenCloseTag("h" + level + ". ", "\n"));
        }
        tags.put("p", new OpenCloseTag("", "\n\n"));
        tags.put("div", new OpenCloseTag("", "\n"));
        tags.put("pre", new OpenCloseTag("{noformat}\n", "\n{noformat}\n"));
        tags.put("a", new LinkTag());
        tags.put("li", new ListItemTag());
        styleTags.put(ColorStyleTag.KEY, new ColorStyleTag());
        styleTags.put(FontWeightStyleTag.KEY, new FontWeightStyleTag());
    }

    private void put(String markup, String... names) {
        for (String name : names) {
            tags.put(name, new OpenCloseTag(markup, markup));
        }
    }

    @NotNull
    public String convert(@NotNull String html) {
        StringBuilder str = new StringBuilder();
        // baseUrl lets LinkTag resolve relative hrefs. Only the body's children are walked, so
        // head content is dropped.
        for (Node node : Jsoup.parse(html, baseUrl).body().childNodes()) {
            convert(node, str);
        }
        // Runs of three or more newlines shrink to one blank line, e.g. a\n\n\n\nb becomes a\n\nb.
        return str.toString().replaceAll("\n{3,}", "\n\n").trim();
    }

    private void convert(Node node, StringBuilder str) {
        if (node instanceof TextNode) {
            boolean pre = false;
            // The walk covers every ancestor, so a pre at any depth keeps the raw text. Elsewhere
            // jsoup's text() collapses whitespace runs to single spaces.
            for (Node parent = node.parent(); parent != null; parent = parent.parent()) {
                pre |= parent instanceof Element && ((Element) parent).tagName().equals("pre");
            }
            str.append(pre ? ((TextNode) node).getWholeText() : ((TextNode) node).text());
            return;
        }
        if (!(node instanceof Element)) {
            return;
        }
        Element element = (Element) node;
        if (BLOCKS.contains(element.tagName()) && str.length() > 0 && str.charAt(str.length() - 1) != '\n') {
            str.append('\n');
        }
        ElementInfo info = new ElementInfo(parseStyle(element.attr("style")));
        List<Map.Entry<StyleTag, String>> opened = new ArrayList<>();
        for (Map.Entry<String, String> style : info.getStyle().entrySet()) {
            StyleTag styleTag = styleTags.get(style.getKey());
            if (styleTag != null) {
                styleTag.open(info, style.getValue(), str);
                // Inserting at the front reverses the list, so styles close in the opposite order
                // to their opening and the markup nests: color then bold closes bold then color.
                opened.add(0, Map.entry(styleTag, style.getValue()));
            }
        }
        Tag tag = tags.get(element.tagName());
        if (tag != null) {
            tag.open(element, info, str);
            tag.process(element, info, str);
        }
        // A Tag whose isContinue is false has its children skipped, leaving only what open and
        // process wrote.
        if (tag == null || tag.isContinue()) {
            for (Node child : element.childNodes()) {
                convert(child, str);
            }
        }
        if (tag != null) {
            tag.close(element, info, str);
        }
        for (Map.Entry<StyleTag, String> style : opened) {
            style.getKey().close(info, style.getValue(), str);
        }
    }

    @NotNull
    private static Map<String, String> parseStyle(String style) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String declaration : style.split(";")) {
            int colon = declaration.indexOf(':');
            // Skips pieces without a colon or with an empty name, such as "bold" or ":red". A
            // repeated property keeps its first position but takes the last value.
            if (colon > 0) {
                result.put(declaration.substring(0, colon).trim().toLowerCase(), declaration.substring(colon + 1).trim());
            }
        }
        return result;
    }

    /**
     * [text|href], or [href] for a link without text.
     */
    private static class LinkTag extends RecursiveTag {
        @Override
        public void open(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
            str.append('[');
        }

        @Override
        public void close(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
            str.append(element.text().isEmpty() ? "" : "|").append(element.absUrl("href").isEmpty() ? element.attr("href") : element.absUrl("href")).append(']');
        }
    }

    /**
     * A list item starts with one * or # per enclosing list, as the lists are ordered or not.
     */
    private static class ListItemTag extends RecursiveTag {
        @Override
        public void open(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
            StringBuilder prefix = new StringBuilder();
            // parents() runs outward from the nearest ancestor, and front insertion puts the
            // outermost list first: an li in an ol inside a ul gets *#.
            for (Element parent : element.parents()) {
                if (parent.tagName().equals("ul") || parent.tagName().equals("ol")) {
                    prefix.insert(0, parent.tagName().equals("ol") ? '#' : '*');
                }
            }
            str.append(prefix).append(' ');
        }

        @Override
        public void close(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
            // str holds at least the space that open appended, so charAt is in range. A newline is
            // added only when the item text lacks one.
            if (str.charAt(str.length() - 1) != '\n') {
                str.append('\n');
            }
        }
    }
}
