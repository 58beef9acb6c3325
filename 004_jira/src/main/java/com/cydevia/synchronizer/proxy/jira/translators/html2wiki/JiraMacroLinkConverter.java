/*
 * Renders test-run and work-item macro links as Jira wiki markup, with images as !path! and links
 * as [label|path]. The constructor only forwards its collaborators to AbstractMacroLinkConverter.
 * Each method appends to the caller's StringBuilder using only the data object; the element
 * argument is not read here.
 */
package com.cydevia.synchronizer.proxy.jira.translators.html2wiki;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.proxy.cydevia.ICydeviaProxy;
import com.jaltelio.synchronizer.macrolink.AbstractMacroLinkConverter;
import com.jaltelio.synchronizer.macrolink.MacroLinkHelper;

import org.jetbrains.annotations.NotNull;
import org.jsoup.nodes.Element;

public class JiraMacroLinkConverter extends AbstractMacroLinkConverter {

    public JiraMacroLinkConverter(@NotNull ICydeviaProxy cydeviaProxy,
                                  @NotNull ITestManagementService testManagementService,
                                  @NotNull String baseUrl,
                                  @NotNull ILogger logger) {
        super(cydeviaProxy, testManagementService, baseUrl, logger);
    }

    protected void createTestRunMacroLink(@NotNull MacroLinkHelper.TestRunMacroLinkData data,
                                          @NotNull Element element,
                                          @NotNull StringBuilder str) {

        // Image path a.png, label Run 1 and path /run give !a.png![Run 1|/run]. Without an image
        // the prefix is dropped, without a label the pipe is dropped, and with neither only [/run]
        // is written.
        if (data.getTestRunImgPath() != null || data.getTestRunLabelStr() != null) {
            // !testRunImg![label|testRunURL]
            if (data.getTestRunImgPath() != null) {
                str.append("!");
                str.append(data.getTestRunImgPath());
                str.append("!");
            }
            str.append("[");
            if (data.getTestRunLabelStr() != null) {
                str.append(data.getTestRunLabelStr());
                str.append("|");
            }
        } else {
            // [testRunURL]
            str.append("[");
        }
        str.append(data.getTestRunPath());
        str.append("]");
    }

    protected void createWorkItemMacroLink(@NotNull MacroLinkHelper.WorkItemMacroLinkData data,
                                           @NotNull Element element,
                                           @NotNull StringBuilder str) {
        // Any images come before the link, revision first and work item second, e.g.
        // !r.png!!w.png![Title|/item]. The title and the pipe are always written.
        if (data.getRevisionImgPath() != null) {
            // !revisionImg!
            str.append("!");
            str.append(data.getRevisionImgPath());
            str.append("!");
        }
        if (data.getWorkItemImgPath() != null) {
            // !workItemImg!
            str.append("!");
            str.append(data.getWorkItemImgPath());
            str.append("!");
        }
        // [workTitle|
        str.append("[");
        str.append(data.getWorkTitleStr());
        str.append("|");
        // workItemURL]
        str.append(data.getWorkItemPath());
        str.append("]");
    }
}
