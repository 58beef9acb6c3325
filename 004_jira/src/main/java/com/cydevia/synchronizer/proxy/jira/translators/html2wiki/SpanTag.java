/*
 * Treats a span as markup-free unless the macro link converter recognises it, in which case the
 * converter writes the link itself.
 */
package com.cydevia.synchronizer.proxy.jira.translators.html2wiki;

import org.jetbrains.annotations.NotNull;
import org.jsoup.nodes.Element;

public class SpanTag extends RecursiveTag {
    @NotNull
    private JiraMacroLinkConverter macroLinkConverter;

    public SpanTag(@NotNull JiraMacroLinkConverter macroLinkConverter) {
        this.macroLinkConverter = macroLinkConverter;
    }

    @Override
    public void open(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
        // nothing
    }

    @Override
    public void close(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
        // nothing
    }

    @Override
    public void process(@NotNull Element element, @NotNull ElementInfo elementInfo, @NotNull StringBuilder str) {
        // A true result means the converter has already appended the link, so the default no-op is
        // skipped; false falls through to it. Open and close write nothing either way.
        if (macroLinkConverter.processMacroLinks(element, str)) {
            return;
        }

        super.process(element, elementInfo, str);
    }
}
