/*
 * Per-element wiki writers: open, process and close append to one shared builder, and isContinue
 * is true in RecursiveTag and false in ImgTag.
 */
package com.cydevia.synchronizer.proxy.jira.translators.html2wiki;

import org.jetbrains.annotations.NotNull;
import org.jsoup.nodes.Element;

public interface Tag {
    void open(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str);

    void close(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str);

    void process(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str);

    boolean isContinue();
}
