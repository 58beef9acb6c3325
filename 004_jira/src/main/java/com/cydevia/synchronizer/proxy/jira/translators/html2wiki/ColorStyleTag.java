/*
 * Wraps styled text in Jira wiki color markup, taking the color from the element's style map.
 */
package com.cydevia.synchronizer.proxy.jira.translators.html2wiki;

import org.jetbrains.annotations.NotNull;

public class ColorStyleTag implements StyleTag {
    public static final String KEY = "color";

    @Override
    public void open(@NotNull ElementInfo elementInfo, @NotNull String key, @NotNull StringBuilder str) {
        String color = elementInfo.getStyle().get(KEY);
        // With a color of red this writes {color:red}, and close writes the matching {color}
        // terminator.
        str.append("{" + "color" + ":" + color + "}");
    }

    @Override
    public void close(@NotNull ElementInfo elementInfo, @NotNull String key, @NotNull StringBuilder str) {
        str.append("{" + "color" + "}");
    }
}
