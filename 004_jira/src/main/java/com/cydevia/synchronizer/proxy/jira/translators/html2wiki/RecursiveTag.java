/*
 * Base for tags that write nothing of their own in process and report true from isContinue;
 * subclasses supply open and close.
 */
package com.cydevia.synchronizer.proxy.jira.translators.html2wiki;

import org.jetbrains.annotations.NotNull;
import org.jsoup.nodes.Element;

public abstract class RecursiveTag implements Tag {
    @Override
    public void process(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
        // by default nothing to process
    }

    @Override
    public boolean isContinue() {
        return true;
    }
}
