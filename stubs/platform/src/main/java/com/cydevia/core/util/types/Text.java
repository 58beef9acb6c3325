/*
 * Stand-in of the Cydevia platform: a text value, plain or HTML.
 */
package com.cydevia.core.util.types;

import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

public class Text {

    private final boolean html;

    private final String content;

    private Text(boolean html, String content) {
        this.html = html;
        this.content = content;
    }

    public static Text html(String s) {
        return new Text(true, s);
    }

    public static Text plain(String s) {
        return new Text(false, s);
    }

    public String getContent() {
        return content;
    }

    /** Drops the markup; line breaks and paragraphs become new lines. */
    public Text convertToPlainText() {
        if (!html || content == null) {
            return plain(content);
        }
        Document document = Jsoup.parseBodyFragment(content.replaceAll("(?i)<br\\s*/?>|</p>", "\n$0"));
        document.outputSettings().prettyPrint(false);
        return plain(document.body().wholeText().trim());
    }

    /** Escapes the text; new lines become line breaks. */
    public Text convertToHTML() {
        if (html || content == null) {
            return html(content);
        }
        return html(Entities.escape(content).replace("\n", "<br/>"));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Text && ((Text) obj).html == html && Objects.equals(((Text) obj).content, content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(html, content);
    }

    @Override
    public String toString() {
        return (html ? "html:" : "plain:") + content;
    }
}
