/*
 * Holds the settings of one Jira synchronization proxy (project, query, a deprecated issue type
 * and a page size) as XML attributes, and passes server URL, user, password and identifier lookups
 * through to the attached connection. Every connection-based getter goes through
 * getJiraConnection, which yields null when no connection is set and throws IllegalStateException
 * when the connection is some other kind. checkConfiguration reuses the connection's own check, or
 * returns a localized message when no connection is attached.
 */
package com.cydevia.synchronizer.proxy.jira;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.spi.AbstractProxyConfiguration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
public class JiraProxyConfiguration extends AbstractProxyConfiguration<JiraConnection> {
    private static final String SYSTEM_ID_PREFIX = "JIRA-";

    @XmlAttribute
    private String project;

    @XmlAttribute private String query;

    @XmlAttribute @Deprecated
    private String issueType;

    /**
     * Marked XmlTransient, so the page size is never written to XML and every unmarshalled
     * configuration starts at 1000 until setPageSize is called.
     */
    @XmlTransient
    private int pageSize = 1000;

    public JiraProxyConfiguration() {
    }

    public JiraProxyConfiguration(String project, String query, JiraConnection connection) {
        this.project = project;
        this.query = query;
        setConnection(connection);
    }


    public String getProject() {
        return project;
    }

    /**
     * Central point for the connection-derived getters below: a missing connection gives null, so
     * those getters return null, while a connection of the wrong type fails loudly instead of
     * being silently ignored.
     */
    private @Nullable JiraConnection getJiraConnection() {
        IConnection connection = getConnection();
        if (connection == null) {
            return null;
        } else if (connection instanceof JiraConnection) {
            return (JiraConnection) connection;
        } else {
            throw new IllegalStateException("Connection is not a JiraConnection.");
        }
    }

    /**
     * JsonIgnore keeps this and the other connection-derived values out of JSON, since they are
     * read from the connection rather than stored here.
     */
    @JsonIgnore
    public String getServerUrl() {
        JiraConnection jiraConnection = getJiraConnection();
        return jiraConnection == null ? null : jiraConnection.getServerUrl();
    }

    public String getQuery() {
        return query;
    }

    @Deprecated
    public String getIssueType() {
        return issueType;
    }

    @JsonIgnore
    @Override
    public String getUser() {
        JiraConnection jiraConnection = getJiraConnection();
        return jiraConnection == null ? null : jiraConnection.getUser();
    }

    @Override
    @JsonIgnore
    public String getPassword() {
        JiraConnection jiraConnection = getJiraConnection();
        return jiraConnection == null ? null : jiraConnection.getPassword();
    }

    public String getSystemIdentifier() {
        JiraConnection jiraConnection = getJiraConnection();
        // String concatenation turns a missing connection into the prefix followed by the text
        // null, so this method never returns null itself.
        return SYSTEM_ID_PREFIX + (jiraConnection == null ? null : jiraConnection.getId());
    }

    @Override
    public @Nullable String checkConfiguration() {
        JiraConnection connection = getJiraConnection();
        if (connection != null) {
            return connection.check();
        } else {
            // A null result means the configuration is valid, so a missing connection must produce
            // a non-null message.
            return Localization.getString("synchronizer.jira.noConnection");
        }
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Sets number of work items fetched per query on Jira.
     * @param pageSize number of work items
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
