/*
 * Builds display data for work item and test run macro links: links and icon URLs prefixed with
 * baseUrl, a title string, and a type or status name. Each create method looks up or receives the
 * item, fills the item-dependent fields only when it resolves, and always builds the link path.
 * The results are immutable holders whose nullable getters report the missing parts.
 */
package com.jaltelio.synchronizer.macrolink;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MacroLinkHelper
{
    @NotNull
    private ITestManagementService testManagementService;
    /**
     * Prepended verbatim to every URL. No separator is added, so a trailing slash here produces a
     * doubled slash.
     */
    @NotNull
    private String baseUrl;

    public MacroLinkHelper(@NotNull ITestManagementService testManagementService, @NotNull String baseUrl)
    {
        this.testManagementService = testManagementService;
        this.baseUrl = baseUrl;
    }

    /**
     * When the work item is null or unresolvable, the title, type name and item icon stay null.
     * The title string then falls back to the bare id, and the revision icon and path are still
     * built from the arguments.
     */
    @NotNull
    public WorkItemMacroLinkData createWorkItemMacroLinkData(@NotNull String workItemId, @NotNull String revision,
                                                             @NotNull String projectId, @Nullable IWorkItem workItem)
    {
        String workItemTitle = null;
        String nameOfType = null;
        String workItemImgPath = null;
        String revisionImgPath;
        String workTitleStr;
        String workItemPath;
        if (workItem == null || workItem.isUnresolvable() || workItem.isUnresolvable())
        {
            //WorkItem not found
        }
        else
        {
            // The type may be null; getWorkItemImgPath and getNameOfType both accept that.
            ITypeOpt type = workItem.getType();
            workItemTitle = workItem.getTitle();
            workItemImgPath = getWorkItemImgPath(type);
            nameOfType = getNameOfType(type);
        }
        revisionImgPath = getRevisionImgPath(revision);
        workTitleStr = getWorkTitleStr(workItemTitle, workItemId);
        workItemPath = getWorkItemPath(workItemId, revision, projectId);
        return new WorkItemMacroLinkData(nameOfType, revisionImgPath, workItemImgPath, workTitleStr, workItemPath);
    }

    /**
     * Fetches the run by project and id. A missing or unresolvable run leaves status, icon and
     * label null, while the path is always built.
     */
    @NotNull
    public TestRunMacroLinkData createTestRunMacroLinkData(@NotNull String testRunId, @NotNull String projectId)
    {
        String testRunImgPath = null;
        String testRunLabelStr = null;
        String statusOfType = null;
        String testRunPath;
        ITestRun testRun = testManagementService.getTestRun(projectId, testRunId);
        if (testRun == null || testRun.isUnresolvable())
        {
            //TestRun not found
        }
        else
        {
            IStatusOpt status = testRun.getStatus();
            statusOfType = getStatusOfType(status);
            testRunImgPath = getTestRunImgPath(status);
            testRunLabelStr = getTestRunLabelStr(testRun);
        }
        testRunPath = getTestRunPath(testRunId, projectId);
        return new TestRunMacroLinkData(statusOfType, testRunImgPath, testRunLabelStr, testRunPath);
    }

    @Nullable
    private String getStatusOfType(@Nullable IStatusOpt status)
    {
        if (status != null)
        {
            return status.getName();
        }
        else
        {
            return null;
        }
    }

    @NotNull
    private String getWorkItemPath(@NotNull String workItemId, @NotNull String revision, @NotNull String projectId)
    {
        StringBuilder sb = new StringBuilder();
        // Example: baseUrl + "/cydevia/#/project/P/workitem?id=WI-1&revision=42" for project P,
        // item WI-1, revision 42; an empty revision drops "&revision=".
        sb.append(baseUrl).append("/cydevia/#/project/").append(projectId).append("/workitem").append("?id=").
                append(workItemId);
        if (!revision.isEmpty())
        {
            sb.append("&revision=").append(revision);
        }
        return sb.toString();
    }

    @NotNull
    private String getWorkTitleStr(@Nullable String workItemTitle, @NotNull String workItemId)
    {
        // Example: id "WI-1" with title "Login" gives "WI-1 - Login"; with no title it gives
        // "WI-1".
        StringBuilder sb = new StringBuilder();
        sb.append(workItemId);
        if (workItemTitle != null)
        {
            sb.append(" - ").append(workItemTitle);
        }
        return sb.toString();
    }

    @NotNull
    private String getWorkItemImgPath(@Nullable ITypeOpt type)
    {
        StringBuilder sb = new StringBuilder();
        // The iconURL property must be a String, or this cast throws ClassCastException.
        String iconUrl = type != null ? (String) type.getProperty("iconURL") : null;
        // With no type or no icon property, the fixed heading icon is used, so this method never
        // returns null.
        if (iconUrl == null)
        {
            iconUrl = "/cydevia/ria/images/enums/type_heading.png";
        }
        sb.append(baseUrl).append(iconUrl);
        return sb.toString();
    }

    @Nullable
    private String getNameOfType(ITypeOpt type)
    {
        return type != null ? type.getName() : null;
    }

    @Nullable
    private String getRevisionImgPath(@NotNull String revision)
    {
        // An empty revision means no fixed revision, so no revision icon is shown.
        if (revision.isEmpty())
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl).append("/cydevia/ria/images/fixed_revision.gif");
        return sb.toString();
    }

    @Nullable
    private String getTestRunImgPath(@Nullable IStatusOpt status)
    {
        StringBuilder sb = new StringBuilder();
        String iconUrl = status != null ? (String) status.getProperty("iconURL") : null;
        // Unlike work items there is no fallback icon, so a status without iconURL leaves the test
        // run without an image.
        if (iconUrl == null)
        {
            return null;
        }
        sb.append(baseUrl).append(iconUrl);
        return sb.toString();
    }

    @NotNull
    private String getTestRunLabelStr(@NotNull ITestRun testRun)
    {
        StringBuilder sb = new StringBuilder();
        // StringBuilder.append turns a null label into the text "null".
        sb.append(testRun.getLabel());
        return sb.toString();
    }

    @NotNull
    private String getTestRunPath(@NotNull String testRunId, @NotNull String projectId)
    {
        StringBuilder sb = new StringBuilder();
        // Example: baseUrl + "/cydevia/#/project/P/testrun?id=TR-1" for project P and run TR-1.
        sb.append(baseUrl).append("/cydevia/#/project/").append(projectId).append("/testrun").
                append("?id=").append(testRunId);
        return sb.toString();
    }


    /**
     * Immutable result of createWorkItemMacroLinkData. That method passes the work item type's
     * name as the first constructor argument.
     */
    public static final class WorkItemMacroLinkData
    {
        @Nullable
        private final String revisionImgPath;
        @Nullable
        private final String nameOfStatus;
        @Nullable
        private final String workItemImgPath;
        @NotNull
        private final String workTitleStr;
        @NotNull
        private final String workItemPath;

        public WorkItemMacroLinkData(String nameOfStatus, String revisionImgPath, String workItemImgPath,
                                     String workTitleStr, String workItemPath)
        {
            this.nameOfStatus = nameOfStatus;
            this.revisionImgPath = revisionImgPath;
            this.workItemImgPath = workItemImgPath;
            this.workTitleStr = workTitleStr;
            this.workItemPath = workItemPath;
        }

        @Nullable
        public String getRevisionImgPath()
        {
            return revisionImgPath;
        }

        @Nullable
        public String getNameOfStatus()
        {
            return nameOfStatus;
        }

        @Nullable
        public String getWorkItemImgPath()
        {
            return workItemImgPath;
        }

        @NotNull
        public String getWorkTitleStr()
        {
            return workTitleStr;
        }

        @NotNull
        public String getWorkItemPath()
        {
            return workItemPath;
        }
    }

    /**
     * Immutable result of createTestRunMacroLinkData. Every field except the path is null when the
     * test run was not found.
     */
    public static class TestRunMacroLinkData
    {

        @Nullable
        private final String statusOfType;
        @Nullable
        private final String testRunImgPath;
        @Nullable
        private final String testRunLabelStr;
        @NotNull
        private final String testRunPath;

        public TestRunMacroLinkData(String statusOfType, String testRunImgPath, String testRunLabelStr,
                                    String testRunPath)
        {
            this.statusOfType = statusOfType;
            this.testRunImgPath = testRunImgPath;
            this.testRunLabelStr = testRunLabelStr;
            this.testRunPath = testRunPath;
        }

        @Nullable
        public String getStatusOfType()
        {
            return statusOfType;
        }

        @Nullable
        public String getTestRunImgPath()
        {
            return testRunImgPath;
        }

        @Nullable
        public String getTestRunLabelStr()
        {
            return testRunLabelStr;
        }

        @NotNull
        public String getTestRunPath()
        {
            return testRunPath;
        }
    }
}
