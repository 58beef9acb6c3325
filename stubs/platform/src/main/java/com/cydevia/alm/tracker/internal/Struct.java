/*
 * Stand-in of the Cydevia platform: the structures held in work item fields and documents
 * (comments, attachments, links, hyperlinks, test steps, rendering layouts), each a map of its
 * values under a kind. Equal when the values are equal.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IHyperlinkRoleOpt;
import com.cydevia.alm.tracker.model.IHyperlinkStruct;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class Struct extends LinkedHashMap<String, Object> implements IComment, IAttachment, IHyperlinkStruct,
        ILinkedWorkItemStruct, ITestSteps, ITestStep, IModule.IRenderingLayoutStruct {

    /** The prototype of the structure: Comment, Attachment, Hyperlink, LinkedWorkItem, TestSteps, TestStep, Layout. */
    final String kind;

    Struct(String kind, Object... keysAndValues) {
        this.kind = kind;
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T value(String key) {
        return (T) get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        put(key, value);
    }

    @Override
    public void save() {
    }

    @Override
    public String getTitle() {
        return value("title");
    }

    @Override
    public Text getText() {
        return value("text");
    }

    @Override
    public IUser getAuthor() {
        return value("author");
    }

    @Override
    public Date getCreated() {
        return value("created");
    }

    @Override
    public String getId() {
        return value("id");
    }

    @Override
    public String getFileName() {
        return value("fileName");
    }

    @Override
    public InputStream getDataStream() {
        return new ByteArrayInputStream(value("data"));
    }

    @Override
    public IObjectId getObjectId() {
        return new Named(kind, getId(), null);
    }

    @Override
    public IHyperlinkRoleOpt getRole() {
        return value("role");
    }

    @Override
    public String getUri() {
        return value("uri");
    }

    @Override
    public ILinkRoleOpt getLinkRole() {
        return value("role");
    }

    @Override
    public IWorkItem getLinkedItem() {
        return value("item");
    }

    @Override
    public List<ITestStepKeyOpt> getKeys() {
        return value("keys");
    }

    @Override
    public List<ITestStep> getSteps() {
        return value("steps");
    }

    @Override
    public List<?> getValues() {
        return value("values");
    }

    @Override
    public void setLabel(String label) {
        put("label", label);
    }

    @Override
    public void setType(String type) {
        put("type", type);
    }

    @Override
    public void setLayouter(String layouter) {
        put("layouter", layouter);
    }

    @Override
    public void setProperty(String key, String value) {
        put(key, value);
    }
}
