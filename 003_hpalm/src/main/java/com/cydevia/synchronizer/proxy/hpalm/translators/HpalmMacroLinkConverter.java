/*
 * Renders Cydevia test run and work item macro links as plain HTML for HP ALM memos. Both
 * overridden callbacks rewrite the element they receive in place through updateTag and leave the
 * StringBuilder unused.
 */
package com.cydevia.synchronizer.proxy.hpalm.translators;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.proxy.cydevia.ICydeviaProxy;
import com.jaltelio.synchronizer.macrolink.AbstractMacroLinkConverter;
import com.jaltelio.synchronizer.macrolink.MacroLinkHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Element;

/*
* Renders macro links as plain spans: status | label | path
*/
public class HpalmMacroLinkConverter extends AbstractMacroLinkConverter {
    public static String DELIMITER = " | ";

    public HpalmMacroLinkConverter(@NotNull ICydeviaProxy cydeviaProxy,
            @NotNull ITestManagementService testManagementService,
            @NotNull String baseUrl,
            @NotNull ILogger logger) {
        super(cydeviaProxy, testManagementService, baseUrl, logger);
    }

    protected void createTestRunMacroLink(@NotNull MacroLinkHelper.TestRunMacroLinkData data, @NotNull Element element, @NotNull StringBuilder sb) {
        updateTag(element, data.getTestRunLabelStr(), data.getTestRunPath(), data.getStatusOfType());
    }

    protected void createWorkItemMacroLink(@NotNull MacroLinkHelper.WorkItemMacroLinkData data, @NotNull Element element, @NotNull StringBuilder sb) {
        // updateTag takes label, path and then status, but writes the status first; test runs pass
        // their type status, and work items pass their status name.
        updateTag(element, data.getWorkTitleStr(), data.getWorkItemPath(), data.getNameOfStatus());
    }

    @NotNull
    private Element updateTag(@NotNull Element element, @Nullable String label, @Nullable String path, @Nullable String name) {
        Attributes at = element.attributes();
        for (Attribute attribute : at) {
            element.removeAttr(attribute.getKey());
        }
        // Existing children are kept and the new spans are appended after them, with a line break
        // placed after the element itself. Example: status Passed, label TR-1 and path p give
        // "Passed | TR-1 | p" with p in blue. A null part drops its span and its delimiter, but a
        // null path leaves the label's trailing delimiter. Values are set with html(), so any
        // markup in them is parsed rather than escaped.
        element.tagName("span").after("<br>");
        if (name != null) {
            element.appendElement("span").html(name);
            element.append(DELIMITER);
        }

        if (label != null) {
            element.appendElement("span").html(label);
            element.append(DELIMITER);
        }

        if (path != null) {
            element.appendElement("span").attr("style", "color:blue;").html(path);
        }
        return element;
    }

}
