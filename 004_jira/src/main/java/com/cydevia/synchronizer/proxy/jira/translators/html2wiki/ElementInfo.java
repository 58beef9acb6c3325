/*
 * Carries an element's style properties, keyed by CSS property name, to the tag and style writers.
 */
package com.cydevia.synchronizer.proxy.jira.translators.html2wiki;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ElementInfo {
    @NotNull
    private final Map<String, String> style;

    public ElementInfo(@NotNull Map<String, String> style) {
        // The map is kept as passed and is not copied.
        this.style = style;
    }

    @NotNull
    public Map<String, String> getStyle() {
        return style;
    }
}
