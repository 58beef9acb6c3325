/*
 * Writes an image as Jira wiki !source! markup padded by spaces. The source is a data name when
 * the src resolves to one, and the absolute src URL otherwise.
 */
package com.cydevia.synchronizer.proxy.jira.translators.html2wiki;

import com.cydevia.core.util.StringUtils;
import com.cydevia.synchronizer.spi.translators.RichTextUtils;

import org.jetbrains.annotations.NotNull;
import org.jsoup.nodes.Element;

public class ImgTag implements Tag {
    @Override
    public void open(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
        str.append(" !");
    }

    @Override
    public void close(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
        str.append("! ");
    }

    @Override
    public void process(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
        // jsoup returns an empty string for a missing src attribute.
        String src = StringUtils.getEmptyIfNullTrimmed(element.attr("src"));

        final String dataName = RichTextUtils.nameFromUrl(src);
        if (dataName != null) {
            str.append(dataName);
        } else {
            // jsoup's absUrl resolves src against the document base URI and gives an empty string
            // if that fails, so the output can be " !! ".
            str.append(element.absUrl("src"));
        }
    }

    @Override
    public boolean isContinue() {
        return false;
    }
}
