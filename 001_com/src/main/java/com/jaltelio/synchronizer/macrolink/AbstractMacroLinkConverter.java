/*
 * Rewrites rich-text macro links for work items and test runs into output text. processMacroLinks
 * checks a jsoup element's class and data-type, then the matching private method reads the item
 * id, resolves data inside cydeviaProxy.doInTransaction, and has MacroLinkHelper build a data
 * holder. Subclasses receive that holder through the two abstract hooks and append to the shared
 * StringBuilder. The proxy, helper and logger are set once in the constructor and used by every
 * call.
 */
package com.jaltelio.synchronizer.macrolink;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.model.ITransactionProxy;

import java.security.PrivilegedAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jsoup.nodes.Element;

public abstract class AbstractMacroLinkConverter
{

    /**
     * Supplies the current project, its work items and data service, and the transaction wrapper
     * for every lookup.
     */
    @NotNull
    protected ITransactionProxy cydeviaProxy;

    @NotNull
    protected MacroLinkHelper macroLinkHelper;

    @NotNull
    private ILogger logger;

    public AbstractMacroLinkConverter(@NotNull ITransactionProxy cydeviaProxy,
            @NotNull ITestManagementService testManagementService, @NotNull String baseUrl,
            @NotNull ILogger logger)
    {
        this.cydeviaProxy = cydeviaProxy;
        // One helper per converter, so every link built by this instance uses the same baseUrl and
        // test management service.
        this.macroLinkHelper = new MacroLinkHelper(testManagementService, baseUrl);
        this.logger = logger;
    }

    /**
     * Runs inside a Cydevia transaction; the data's label, status and icon may be null when the
     * test run was not found.
     */
    protected abstract void createTestRunMacroLink(@NotNull MacroLinkHelper.TestRunMacroLinkData
                                                           testRunMacroLinkData,
                                                   @NotNull Element linkElement,
                                                   @NotNull StringBuilder stringBuilder);

    /**
     * Runs inside a Cydevia transaction. The data's type name and item icon are null when the work
     * item was not found, and its revision icon is null when the link has no revision.
     */
    protected abstract void createWorkItemMacroLink(@NotNull MacroLinkHelper.WorkItemMacroLinkData
                                                            workItemMacroLinkData,
                                                    @NotNull Element linkElement,
                                                    @NotNull StringBuilder stringBuilder);

    /**
     * Enriches Cydevia specific macro links that represent test runs or work items with data from
     * the resolved Cydevia object.
     *
     * @param linkElement   The link element that contains the macro link.
     * @param stringBuilder The string builder that contains the content of the whole link.
     * @return true if the method was able to process this link, false if the method was not able to handle this link.
     */
    public boolean processMacroLinks(@NotNull Element linkElement, @NotNull StringBuilder stringBuilder)
    {
        // jsoup's attr returns an empty string for a missing attribute, so an element without a
        // class reaches the final return false.
        String linkElementClassType = linkElement.attr("class");
        // Only an exact class attribute of "cydevia-rte-link" is handled; an element carrying
        // further classes falls through to false.
        switch (linkElementClassType)
        {
            case "cydevia-rte-link":
                // A missing or unknown data-type yields an empty or unmatched string and takes the
                // default branch, returning false.
                String type = linkElement.attr("data-type");
                switch (type)
                {
                    case "workItem":
                        processWorkItemMacroLink(linkElement, stringBuilder);
                        break;
                    case "testRun":
                        processTestRunMacroLink(linkElement, stringBuilder);
                        break;
                    default:
                        return false;
                }
                // Returns true once a handler ran, even when the work item failed to load and only
                // a warning was logged.
                return true;
        }
        return false;
    }

    private void processWorkItemMacroLink(@NotNull Element linkElement, @NotNull StringBuilder stringBuilder)
    {
        // A missing data-item-id yields an empty string that is passed on as the id.
        String workItemId = linkElement.attr("data-item-id");
        // An empty revision keeps getWorkItem on the current item and makes the helper leave out
        // both the revision parameter and the revision icon.
        String revision = StringUtils.getEmptyIfNullTrimmed(linkElement.attr("data-revision"));
        // The PrivilegedAction returns null because only its side effects on stringBuilder matter.
        cydeviaProxy.doInTransaction(new PrivilegedAction<Void>()
        {
            public Void run()
            {
                String projectId = getProjectId();
                try
                {
                    IWorkItem workItemTemp = getWorkItem(workItemId, revision);

                    MacroLinkHelper.WorkItemMacroLinkData workItemMacroLinkData = macroLinkHelper
                            .createWorkItemMacroLinkData(workItemId, revision, projectId, workItemTemp);
                    createWorkItemMacroLink(workItemMacroLinkData, linkElement, stringBuilder);
                }
                catch (IllegalArgumentException e)
                {
                    // Catches an IllegalArgumentException from anywhere in the try, including the
                    // subclass hook. In that case nothing is appended for this link and processing
                    // continues.
                    logger.warn(Localization.getString("synchronizer.cydevia.workItemLoadFailed",
                            new String[]{workItemId, e.getMessage()}));
                }
                return null;
            }
        });
    }

    private void processTestRunMacroLink(@NotNull Element linkElement, @NotNull StringBuilder stringBuilder)
    {
        String testRunId = linkElement.attr("data-item-id");
        cydeviaProxy.doInTransaction(new PrivilegedAction<Void>()
        {
            public Void run()
            {
                // There is no catch here, so an exception from the test run lookup or the hook
                // leaves this method.
                String projectId = getProjectId();
                MacroLinkHelper.TestRunMacroLinkData testRunMacroLinkData =
                        macroLinkHelper.createTestRunMacroLinkData(testRunId, projectId);
                createTestRunMacroLink(testRunMacroLinkData, linkElement, stringBuilder);


                return null;
            }
        });
    }

    @NotNull
    protected String getProjectId()
    {
        return cydeviaProxy.getProject().getId();
    }

    @Nullable
    private IWorkItem getWorkItem(@NotNull String workItemId, @NotNull String revision)
    {
        // A resolvable item with a non-empty revision is replaced by its versioned instance from
        // the data service. A null or unresolvable item is returned unchanged for the helper to
        // treat as not found.
        IWorkItem workItemTemp = (IWorkItem) cydeviaProxy.getProject().getWorkItem(workItemId);
        if (workItemTemp != null && !workItemTemp.isUnresolvable() && !revision.isEmpty())
        {
            workItemTemp = (IWorkItem) cydeviaProxy.getProject().getDataSvc()
                    .getVersionedInstance(workItemTemp.getUri(), revision);
        }
        return workItemTemp;
    }

}
