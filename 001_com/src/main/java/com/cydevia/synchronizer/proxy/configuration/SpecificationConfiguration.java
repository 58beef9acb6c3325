/*
 * Holds one synchronized specification: the Cydevia-side and ReqIF-side settings, an optional
 * delete action, and several option flags and field lists. Properties without @XmlAttribute are
 * written by JAXB as child elements through their getter and setter pairs, and the nested
 * ReqIfConfiguration supplies its own attributes. Because loading dereferences both sides right
 * away, a stored file that lacks either one cannot be loaded.
 */
package com.cydevia.synchronizer.proxy.configuration;

import com.cydevia.synchronizer.IAction;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;

import java.util.Collection;

import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root element of a stored configuration file. It extends SpecificationTemplate, so
 * configurations and templates are saved through the same path. Loading sets the project ids on
 * both parts, so both the Cydevia part and the ReqIF part must be present.
 */
@XmlRootElement
public class SpecificationConfiguration extends SpecificationTemplate {
    /**
     * No default is created. The value comes from setCydeviaConfiguration or from the
     * unmarshaller, and ConfigurationService sets its project right after unmarshalling.
     */
    private CydeviaProxyConfiguration cydeviaConfiguration;

    private ReqIfConfiguration reqIfConfiguration;

    /**
     * Nullable and without a default, so a configuration can exist with no delete action at all.
     */
    @Nullable
    private IAction cydeviaDeleteAction;

    /**
     * Protected, so subclasses can read and set this flag directly. It is false unless set.
     */
    protected boolean exportNew;

    protected boolean updateMetadata;

    /**
     * Nullable and without a default, so it stays null until set or read from XML.
     */
    @Nullable
    private String flagModifiedWorkItemsField;

    /**
     * No default list is created, so this stays null unless it is set or present in the XML.
     */
    @Nullable
    private Collection<String> flagModifiedWorkItemsIgnoreFields;

    @NotNull
    public CydeviaProxyConfiguration getCydeviaConfiguration() {
        return cydeviaConfiguration;
    }

    public void setCydeviaConfiguration(@NotNull CydeviaProxyConfiguration cydeviaConfiguration) {
        this.cydeviaConfiguration = cydeviaConfiguration;
    }

    @NotNull
    public ReqIfConfiguration getReqIfConfiguration() {
        return reqIfConfiguration;
    }

    public void setReqIfConfiguration(@NotNull ReqIfConfiguration reqIfConfiguration) {
        this.reqIfConfiguration = reqIfConfiguration;
    }

    public boolean isExportNew() {
        return exportNew;
    }

    public void setExportNew(boolean exportNew) {
        this.exportNew = exportNew;
    }

    public boolean isUpdateMetadata() {
        return updateMetadata;
    }

    public void setUpdateMetadata(boolean updateMetadata) {
        this.updateMetadata = updateMetadata;
    }

    @Nullable
    public IAction getCydeviaDeleteAction() {
        return cydeviaDeleteAction;
    }

    public void setCydeviaDeleteAction(@Nullable IAction cydeviaDeleteAction) {
        this.cydeviaDeleteAction = cydeviaDeleteAction;
    }

    public String getFlagModifiedWorkItemsField() {
        return flagModifiedWorkItemsField;
    }

    public void setFlagModifiedWorkItemsField(String flagModifiedWorkItemsField) {
        this.flagModifiedWorkItemsField = flagModifiedWorkItemsField;
    }

    public Collection<String> getFlagModifiedWorkItemsIgnoreFields() {
        return flagModifiedWorkItemsIgnoreFields;
    }

    public void setFlagModifiedWorkItemsIgnoreFields(Collection<String> flagModifiedWorkItemsIgnoreFields) {
        this.flagModifiedWorkItemsIgnoreFields = flagModifiedWorkItemsIgnoreFields;
    }
}
