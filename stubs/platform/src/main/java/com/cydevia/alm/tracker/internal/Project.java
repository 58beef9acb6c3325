/*
 * Stand-in of the Cydevia platform: a tracker project with its work items, documents,
 * enumerations, categories, time points, custom fields and test runs. A handle of an unknown
 * project is unresolvable.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.IHyperlinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Project implements ITrackerProject {

    record CustomField(String getId, String getName, IType getType) implements ICustomField {
    }

    record TestRun(String getLabel, IStatusOpt getStatus, boolean isUnresolvable) implements ITestRun {
    }

    final Tracker tracker;
    private final String id;
    private final boolean exists;
    final Map<String, WorkItem> items = new LinkedHashMap<>();
    /** By "space/name". */
    final Map<String, Module> modules = new LinkedHashMap<>();
    final Map<String, Enumeration<IEnumOption>> enums = new HashMap<>();
    final Map<String, Named> categories = new LinkedHashMap<>();
    final Map<String, Named> timePoints = new LinkedHashMap<>();
    /** Custom fields by work item type id; "*" holds those of every type. */
    final Map<String, List<ICustomField>> customFields = new HashMap<>();
    final Map<String, ITestRun> testRuns = new HashMap<>();
    int lastId;

    Project(Tracker tracker, String id, boolean exists) {
        this.tracker = tracker;
        this.id = id;
        this.exists = exists;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public IObjectId getObjectId() {
        return new Named("Project", id, id);
    }

    @Override
    public IContextId getContextId() {
        return ContextId.getContextIdFromClusterAndContext("default", id);
    }

    @Override
    public boolean isUnresolvable() {
        return !exists;
    }

    @Override
    public ITrackerService getTrackerService() {
        return tracker;
    }

    @Override
    public IDataService getDataSvc() {
        return tracker;
    }

    Enumeration<IEnumOption> enumeration(String enumId) {
        return enums.computeIfAbsent(enumId, Enumeration::new);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public IEnumeration<ITypeOpt> getWorkItemTypeEnum() {
        return (IEnumeration) enumeration("type");
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public IEnumeration<ILinkRoleOpt> getWorkItemLinkRoleEnum() {
        return (IEnumeration) enumeration("link-role");
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public IEnumeration<IHyperlinkRoleOpt> getHyperlinkRoleEnum() {
        return (IEnumeration) enumeration("hyperlink-role");
    }

    /** @return the type of a standard or custom field, null when the type of work item has no such field */
    IType fieldType(String typeId, String key) {
        IType type = Tracker.PROTOTYPES.get("WorkItem").get(key);
        for (String fieldsOf : new String[] { typeId, "*" }) {
            for (ICustomField field : customFields.getOrDefault(fieldsOf, List.of())) {
                if (type == null && field.getId().equals(key)) {
                    type = field.getType();
                }
            }
        }
        return type;
    }

    @Override
    public Collection<ICategory> getCategories() {
        return new ArrayList<>(categories.values());
    }

    @Override
    public ICategory getCategory(String categoryId) {
        return categoryId == null ? null : categories.getOrDefault(categoryId, new Named("Category", categoryId, categoryId));
    }

    @Override
    public Collection<ITimePoint> getTimePoints() {
        return new ArrayList<>(timePoints.values());
    }

    @Override
    public ITimePoint getTimePoint(String timePointId) {
        return timePointId == null ? null
                : timePoints.getOrDefault(timePointId, new Named("TimePoint", timePointId, timePointId));
    }

    @Override
    public IWorkItem getWorkItem(String workItemId) {
        WorkItem item = items.get(workItemId);
        return item != null ? item : new WorkItem(this, workItemId);
    }

    @Override
    public IWorkItem createWorkItem(String type) {
        WorkItem item = new WorkItem(this, id + "-" + ++lastId);
        item.values.put("type", enumeration("type").wrapOption(type));
        item.values.put("created", new Date());
        item.values.put("updated", new Date());
        items.put(item.getId(), item);
        return item;
    }

    /** Runs the query on the work items, in the order of their creation; works outside transactions. */
    @Override
    public List<IWorkItem> queryWorkItems(String query, String sort) {
        return items.values().stream().filter(Query.parse(query)).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return id;
    }
}
