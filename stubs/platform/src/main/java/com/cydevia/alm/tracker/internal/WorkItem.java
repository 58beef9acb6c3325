/*
 * Stand-in of the Cydevia platform: a work item, its field values in a map. A multi-valued field
 * reads as its live list. A handle of an unknown or deleted id is unresolvable.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory.EnumType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class WorkItem implements IWorkItem {

    final Project project;

    private final String id;

    final Map<String, Object> values = new LinkedHashMap<>();

    /** The document this item lives in, or null. */
    Module home;

    WorkItem(Project project, String id) {
        this.project = project;
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getProjectId() {
        return project.getId();
    }

    @Override
    public String getUri() {
        return getProjectId() + "/" + id;
    }

    @Override
    public IObjectId getObjectId() {
        return new Named("WorkItem", getUri(), null);
    }

    @Override
    public IContextId getContextId() {
        return project.getContextId();
    }

    @Override
    public IDataService getDataSvc() {
        return project.getDataSvc();
    }

    @Override
    public ITypeOpt getType() {
        return (ITypeOpt) values.get("type");
    }

    @Override
    public String getTitle() {
        return (String) values.get("title");
    }

    @Override
    public void setTitle(String title) {
        setValue("title", title);
    }

    @Override
    public IType getFieldType(String key) {
        ITypeOpt type = getType();
        return project.fieldType(type == null ? null : type.getId(), key);
    }

    @Override
    public Object getValue(String key) {
        if (key.equals("id")) {
            return id;
        }
        Object value = values.get(key);
        if (value == null && getFieldType(key) instanceof IListType) {
            value = new ArrayList<>();
            values.put(key, value);
        }
        return value;
    }

    @Override
    public void setValue(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public IEnumOption getEnumerationOptionForField(String key, String optionId) {
        IType type = getFieldType(key);
        if (type instanceof IListType) {
            type = ((IListType) type).getItemType();
        }
        if (!(type instanceof EnumType)) {
            throw new IllegalArgumentException("Not an enumeration field: " + key);
        }
        return project.enumeration(((EnumType) type).enumId()).wrapOption(optionId);
    }

    @Override
    public void setEnumerationValue(String key, String optionId) {
        setValue(key, getEnumerationOptionForField(key, optionId));
    }

    @Override
    public void setTimePoint(ITimePoint timePoint) {
        setValue("timePoint", timePoint);
    }

    @SuppressWarnings("unchecked")
    private List<Object> list(String key) {
        return (List<Object>) getValue(key);
    }

    @Override
    public IComment createComment(Text text) {
        return new Struct("Comment", "text", text, "created", new Date());
    }

    @Override
    public Object createStructureForKey(String key) {
        return new Struct("Hyperlink");
    }

    @Override
    public IAttachment createAttachment(String fileName, String title, InputStream content) {
        int lastId = list("attachments").stream().mapToInt(a -> Integer.parseInt(((Struct) a).getId())).max().orElse(0);
        try (InputStream in = content) {
            Struct attachment = new Struct("Attachment", "id", String.valueOf(lastId + 1), "fileName", fileName, "title",
                    title, "data", in.readAllBytes());
            list("attachments").add(attachment);
            return attachment;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Collection getAttachments() {
        return list("attachments");
    }

    @Override
    public IAttachment getAttachment(String attachmentId) {
        return (IAttachment) list("attachments").stream().filter(a -> ((Struct) a).getId().equals(attachmentId))
                .findFirst().orElse(null);
    }

    @Override
    public IAttachment getAttachmentByFileName(String fileName) {
        return (IAttachment) list("attachments").stream().filter(a -> ((Struct) a).getFileName().equals(fileName))
                .findFirst().orElse(null);
    }

    @Override
    public void addLinkedItem(IWorkItem item, ILinkRoleOpt role, Object revision, boolean suspect) {
        if (item == null) {
            throw new IllegalArgumentException("No work item to link to.");
        }
        Struct link = new Struct("LinkedWorkItem", "role", role, "item", item);
        if (!list("linkedWorkItems").contains(link)) {
            list("linkedWorkItems").add(link);
        }
    }

    @Override
    public boolean removeLinkedItem(IWorkItem item, ILinkRoleOpt role) {
        return list("linkedWorkItems").remove(new Struct("LinkedWorkItem", "role", role, "item", item));
    }

    @Override
    public IModule getModule() {
        return home;
    }

    @Override
    public Collection<IModule> getExternalLinkingModules() {
        return project.modules.values().stream().filter(m -> m != home && m.getStructureNodeOfWI(this) != null)
                .collect(Collectors.toList());
    }

    @Override
    public void delete() {
        project.modules.values().forEach(m -> m.unreference(this));
        project.items.remove(id, this);
    }

    @Override
    public boolean isUnresolvable() {
        return project.items.get(id) != this;
    }

    @Override
    public void resolve() {
        if (isUnresolvable()) {
            throw new UnresolvableObjectException();
        }
    }

    @Override
    public void save() {
        values.put("updated", new Date());
    }

    @Override
    public String getRevision() {
        return null;
    }

    @Override
    public IPermissions can() {
        return key -> true;
    }

    @Override
    public boolean isAutoSuspectOn() {
        return false;
    }

    @Override
    public void doAutoSuspect() {
    }

    @Override
    public String toString() {
        return getUri();
    }
}
