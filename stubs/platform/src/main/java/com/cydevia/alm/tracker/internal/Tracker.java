/*
 * Stand-in of the Cydevia platform: the tracker. Holds the projects in memory, reads them from
 * the tracker folder at start and writes the changed ones after each committed transaction
 * (TrackerFiles). Serves as tracker, project, test management, planning, documents and module
 * service, as data service with the WorkItem prototype and the custom fields.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.IImgUrlFactory;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.IPlanningManager;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.internal.TransactionService;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Tracker implements ITrackerService, IProjectService, ITestManagementService, IPlanningManager,
        IDocumentsManager, IModuleManager, IDataService, ICustomFieldsService, IPersistencePolicy, IPrototype {

    /** Field types by prototype: the standard work item fields and the structures; "!" marks read-only. */
    static final Map<String, Map<String, IType>> PROTOTYPES = new HashMap<>();
    private static final Set<String> READ_ONLY = new HashSet<>();
    static {
        for (String prototype : new String[] {
                "WorkItem id=string! title=string description=rich type=enum:type status=enum:status "
                        + "priority=enum:priority severity=enum:severity resolution=enum:resolution author=ref:User "
                        + "assignee=list:ref:User created=date-time! updated=date-time! dueDate=date "
                        + "timePoint=ref:TimePoint categories=list:ref:Category comments=list:ref:Comment "
                        + "attachments=list:ref:Attachment linkedWorkItems=list:struct:LinkedWorkItem "
                        + "hyperlinks=list:struct:Hyperlink initialEstimate=duration remainingEstimate=duration "
                        + "timeSpent=duration autoSuspect=boolean",
                "Comment title=string text=text author=ref:User created=date-time",
                "Attachment id=string fileName=string title=string data=bytes",
                "Hyperlink role=enum:hyperlink-role uri=string",
                "LinkedWorkItem role=enum:link-role item=ref:WorkItem",
                "TestSteps keys=list:enum:testing/test-step-keys steps=list:struct:TestStep",
                "TestStep values=list:rich" }) {
            String[] words = prototype.split(" ");
            Map<String, IType> fields = new LinkedHashMap<>();
            for (int i = 1; i < words.length; i++) {
                String[] field = words[i].split("=");
                if (field[1].endsWith("!")) {
                    READ_ONLY.add(field[0]);
                }
                fields.put(field[0], type(field[1].replace("!", "")));
            }
            PROTOTYPES.put(words[0], fields);
        }
    }

    /** Options of the enumerations a project file does not define. */
    static final String DEFAULT_ENUMS = "type:heading,requirement,task,defect,testcase;status:open,inProgress,done;"
            + "priority:high,medium,low;severity:mustHave,shouldHave,niceToHave;resolution:done,invalid,duplicate;"
            + "link-role:parent,relates_to,depends_on;hyperlink-role:ref_ext,ref_int;"
            + "testing/test-step-keys:step,expectedResult;test-result:passed,failed,blocked";

    private static volatile Tracker current;

    final Map<String, Project> projects = new LinkedHashMap<>();

    public Tracker(File folder) {
        TrackerFiles files = new TrackerFiles(this, folder);
        files.load();
        TransactionService.addCommitListener(files::write);
        current = this;
    }

    /**
     * @param spec "string", "text", "rich" (HTML text), "date-time", "date", "duration", "integer",
     *            "float", "currency", "boolean", "bytes", "enum:&lt;enumeration&gt;",
     *            "ref:&lt;prototype&gt;", "struct:&lt;structure&gt;" or "list:&lt;spec&gt;"
     */
    static IType type(String spec) {
        String kind = spec.substring(0, Math.max(spec.indexOf(':'), 0));
        String rest = spec.substring(spec.indexOf(':') + 1);
        switch (kind) {
            case "list": return new TypeFactory.ListType(type(rest));
            case "enum": return new TypeFactory.EnumType(rest);
            case "ref": return new TypeFactory.ReferenceType(rest);
            case "struct": return new TypeFactory.StructType(rest);
            default:
        }
        Class<?> type = Map.of("string", String.class, "text", Text.class, "rich", Text.class, "date-time", Date.class,
                "date", DateOnly.class, "duration", DurationTime.class, "integer", Integer.class, "float", Float.class,
                "currency", Currency.class, "boolean", Boolean.class).getOrDefault(spec, byte[].class);
        if (type == byte[].class && !spec.equals("bytes")) {
            throw new IllegalArgumentException("Unknown field type: " + spec);
        }
        return new TypeFactory.PrimitiveType(type.getName(), spec.equals("rich") ? "html" : null);
    }

    /** @return the content of a document's attachment, empty when there is none */
    public static byte[] documentAttachment(String projectId, String space, String documentId, String name) {
        Project project = current.projects.get(projectId);
        Module document = project == null ? null : project.modules.get(space + "/" + documentId);
        return document == null ? new byte[0] : document.attachments.getOrDefault(name, new byte[0]);
    }

    Project project(String projectId) {
        Project project = projects.get(projectId);
        return project != null ? project : new Project(this, projectId, false);
    }

    @Override
    public ITrackerProject getTrackerProject(String projectId) {
        return project(projectId);
    }

    @Override
    public IProject getProject(String projectId) {
        return project(projectId);
    }

    @Override
    public IUser getTrackerUser(String userId) {
        return userId == null ? null : new Named("User", userId, userId);
    }

    @Override
    public IUser getUser(String userId) {
        return getTrackerUser(userId);
    }

    /** @param workItemId the id, or "project/id" when projectId is null */
    @Override
    public IWorkItem findWorkItem(String projectId, String workItemId) {
        int slash = workItemId.indexOf('/');
        String inProject = slash < 0 ? projectId : workItemId.substring(0, slash);
        for (Project project : projects.values()) {
            WorkItem item = project.items.get(workItemId.substring(slash + 1));
            if (item != null && (inProject == null || inProject.equals(project.getId()))) {
                return item;
            }
        }
        return null;
    }

    @Override
    public IDataService getDataService() {
        return this;
    }

    @Override
    public IDocumentsManager getDocumentsManager() {
        return this;
    }

    @Override
    public IModuleManager getModuleManager() {
        return this;
    }

    @Override
    public IPlanningManager getPlanningManager() {
        return this;
    }

    @Override
    public IProjectService getProjectsService() {
        return this;
    }

    /** A working day of 8 hours, in milliseconds. */
    @Override
    public long getOneDayLength() {
        return 8 * 3600000L;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public IEnumeration getTestRecordResultEnum(String projectId) {
        return project(projectId).enumeration("test-result");
    }

    @Override
    public ITestRun getTestRun(String projectId, String testRunId) {
        return project(projectId).testRuns.getOrDefault(testRunId, new Project.TestRun(testRunId, null, true));
    }

    @Override
    public String transformImgUrlsInHTML(String html, IImgUrlFactory factory) {
        return HTMLHelper.transformImgUrlsInHTML(html, false, false, new HTMLHelper.IUrlTransformer() {
            @Override
            public String transformImageUrl(String src) {
                return factory.createUrl(src);
            }

            @Override
            public String transformImageName(String src) {
                return src;
            }
        });
    }

    /** @param location "/space/name" */
    @Override
    public IModule getModule(IProject project, ILocation location) {
        String path = location.getLocationPath().substring(1);
        Module document = project(project.getId()).modules.get(path);
        int slash = path.lastIndexOf('/');
        return document != null ? document
                : new Module(project(project.getId()), path.substring(0, Math.max(slash, 0)), path.substring(slash + 1));
    }

    /** Allows the heading type only; the sync defines layouts for other types. */
    @Override
    public IModule createModule(IProject project, ILocation folder, String moduleName, IWorkItem template,
            ILinkRoleOpt structureLinkRole, boolean flag) {
        Module document = new Module(project(project.getId()), folder.getLocationPath().substring(1), moduleName);
        if (project(project.getId()).modules.putIfAbsent(document.path(), document) != null) {
            throw new IllegalArgumentException("The document exists already: " + document.path());
        }
        document.structureRole = structureLinkRole;
        document.allowedTypes.add(document.headingType);
        return document;
    }

    /** Detaches an attachment from its work item. */
    @Override
    public void delete(Object object) {
        projects.values().forEach(project -> project.items.values()
                .forEach(item -> ((Collection<?>) item.getValue("attachments")).remove(object)));
    }

    /** Creates detached document structure nodes (type "ModuleStructureNode") and test steps ("TestSteps"). */
    @SuppressWarnings("unchecked")
    @Override
    public Object createStructureForTypeId(Object owner, String typeId, Map<String, Object> values) {
        if (typeId.equals("ModuleStructureNode")) {
            return new Module.Node(null);
        }
        Enumeration<?> keys = ((WorkItem) owner).project.enumeration("testing/test-step-keys");
        List<Object> steps = new ArrayList<>();
        for (Map<String, Object> step : (List<Map<String, Object>>) values.get("steps")) {
            steps.add(new Struct("TestStep", "values", new ArrayList<>((List<?>) step.get("values"))));
        }
        return new Struct("TestSteps", "keys",
                ((List<String>) values.get("keys")).stream().map(keys::wrapOption).collect(Collectors.toList()),
                "steps", steps);
    }

    @Override
    public Object getVersionedInstance(String uri, String revision) {
        return findWorkItem(null, uri);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public IEnumeration getEnumerationForEnumId(IEnumType enumType, IContextId contextId) {
        return project(contextId.getContextName()).enumeration(((TypeFactory.EnumType) enumType).enumId());
    }

    @Override
    public ICustomFieldsService getCustomFieldsService() {
        return this;
    }

    /** @param typeId a work item type, null for the fields of every type */
    @Override
    public Collection<ICustomField> getCustomFields(String prototype, IContextId contextId, String typeId) {
        return new ArrayList<>(project(contextId.getContextName()).customFields.getOrDefault(typeId == null ? "*" : typeId,
                List.of()));
    }

    @Override
    public IPersistencePolicy getPersistencePolicy() {
        return this;
    }

    @Override
    public boolean canModifyKey(String prototype, String key, IContextId contextId) {
        return true;
    }

    /** The WorkItem prototype: the standard fields. */
    @Override
    public IPrototype getPrototype(String name) {
        return this;
    }

    @Override
    public Collection<String> getKeyNames() {
        return PROTOTYPES.get("WorkItem").keySet();
    }

    @Override
    public IType getKeyType(String key) {
        return PROTOTYPES.get("WorkItem").get(key);
    }

    @Override
    public boolean isKeyReadOnly(String key) {
        return READ_ONLY.contains(key);
    }
}
