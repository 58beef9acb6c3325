/*
 * Brackets bold text with Jira wiki asterisks when the element's font-weight style is bold.
 */
package com.cydevia.synchronizer.proxy.jira.translators.html2wiki;

import org.jetbrains.annotations.NotNull;

public class FontWeightStyleTag implements StyleTag {
    public static final String KEY = "font-weight";

    @Override
    public void open(@NotNull ElementInfo elementInfo, @NotNull String value, @NotNull StringBuilder str) {
        // An empty value argument writes nothing, even when the style map says bold.
        if (value.isEmpty()) {
            return;
        }
        String fontWeight = elementInfo.getStyle().get(KEY);

        // The match is exact and case-sensitive, so 700 or Bold write no marker; close repeats the
        // same test, which keeps the pair balanced.
        if ("bold".equals(fontWeight)) {
            str.append("*");
        }
    }

    @Override
    public void close(@NotNull ElementInfo elementInfo, @NotNull String value, @NotNull StringBuilder str) {
        if (value.isEmpty()) {
            return;
        }
        String fontWeight = elementInfo.getStyle().get(KEY);

        if ("bold".equals(fontWeight)) {
            str.append("*");
        }
    }
}
