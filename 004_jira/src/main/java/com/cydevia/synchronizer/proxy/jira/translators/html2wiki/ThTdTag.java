/*
 * Writes table cells as separator-delimited Jira wiki cells and adds a closing separator after the
 * last cell of a row.
 */
package com.cydevia.synchronizer.proxy.jira.translators.html2wiki;

import org.jetbrains.annotations.NotNull;
import org.jsoup.nodes.Element;

public class ThTdTag extends RecursiveTag {
    @NotNull
    private final String separator;

    public ThTdTag(@NotNull String separator) {
        this.separator = separator;
    }

    @Override
    public void open(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
        str.append(separator);
    }

    @Override
    public void close(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
        // For cells a and b with separator |, the row reads |a|b|, since only b has no next
        // sibling.
        if (element.nextElementSibling() == null) {
            str.append(separator);
        }
    }

    @Override
    public void process(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
        // An element with no own text gets a single space, so an empty cell comes out as | |
        // rather than ||.
        if (element.ownText().isEmpty()) {
            str.append(" ");
        }
    }
}
