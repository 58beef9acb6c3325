package com.cydevia.synchronizer.configuration;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.cydevia.synchronizer.internal.configuration.LoadContext;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JSON stores the implementation's type name in the "connectionType" property. XML binding goes
 * through the project-aware adapter.
 */
@XmlJavaTypeAdapter(value = LoadContext.ProjectAwareAdapter.class)
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "connectionType")
public interface IConnection extends IProjectAware {
    /*
     * Unique id of connection
     */
    String getId();

    /*
     * Description: Username that will be used when connecting to external application
     */
    String getUser();

    /*
     * Description: Password that will be used when connecting to external application
     */
    String getPassword();

    /*
     * Description: Updates the password for this connection
     */
    void setPassword(String password);

    /**
     * returns project for which given connection is defined or null if connection is global.
     */
    @Nullable
    String getProjectId();

    /**
     * Checks whether this connection is enabled.
     */
    boolean isEnabled();

    /**
     * for project aware connection it loads user/password from vault if exists
     */
    void initializeCredentials(@NotNull String projectId);
}
