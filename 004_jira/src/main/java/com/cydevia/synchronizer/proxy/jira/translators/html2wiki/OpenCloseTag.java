/*
 * Emits a fixed prefix when an element opens and a fixed suffix when it closes, keeping
 * RecursiveTag's empty process and its true isContinue.
 */
package com.cydevia.synchronizer.proxy.jira.translators.html2wiki;

import org.jetbrains.annotations.NotNull;
import org.jsoup.nodes.Element;

public class OpenCloseTag extends RecursiveTag {
    @NotNull
    private final String openStr;
    @NotNull
    private final String closeStr;

    /**
     * Either string may be empty; BrTag passes an empty suffix.
     */
    public OpenCloseTag(@NotNull String openStr, @NotNull String closeStr) {
        this.openStr = openStr;
        this.closeStr = closeStr;
    }

    @Override
    public void open(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
        str.append(openStr);
    }

    @Override
    public void close(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
        str.append(closeStr);
    }
}
