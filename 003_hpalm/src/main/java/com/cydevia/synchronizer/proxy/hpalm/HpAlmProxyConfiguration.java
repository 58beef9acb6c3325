/*
 * Proxy configuration for one HP ALM domain and project, holding the entity type, filter and
 * parent id as XML attributes bound straight to the fields. The server, user and connection id
 * come from the attached connection and are null when no connection is set.
 */
package com.cydevia.synchronizer.proxy.hpalm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.cydevia.synchronizer.proxy.hpalm.connector.EntityType;
import com.cydevia.synchronizer.spi.AbstractProxyConfiguration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
public class HpAlmProxyConfiguration extends AbstractProxyConfiguration<HpAlmConnection> {
	private static final String PROXY_ID = "HPALM-";

	@XmlAttribute
	private String domain;
	@XmlAttribute
	private EntityType entityType;
	@XmlAttribute
	private String filter;
	@XmlAttribute
	private String project;
    @XmlAttribute
	private String parentId;

	public String getDomain() {
		return domain;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public String getFilter() {
		return filter;
	}

	public String getProject() {
		return project;
	}

	/**
	 * Derived from the connection, so it is left out of JSON output.
	 */
	@JsonIgnore
	public String getServer() {
		HpAlmConnection hpConnection = getConnection();
		return hpConnection == null ? null : hpConnection.getServer();
	}

	@Override
	public String getSystemIdentifier() {
		// Concatenates parts that may be null. For example, connection id "c1", domain "D" and
		// project "P" give "HPALM-c1-D-P", and a missing connection gives "HPALM-null-D-P".
		return PROXY_ID + getConnectionId() + "-" + getDomain() + "-" + getProject();
	}

    @Nullable
    private String getConnectionId() {
        HpAlmConnection hpConnection = getConnection();
        return hpConnection == null ? null : hpConnection.getId();
    }

    public String getParentId() {
        return parentId;
    }

	@JsonIgnore
	public String getUser() {
		HpAlmConnection hpConnection = getConnection();
		return hpConnection == null ? null : hpConnection.getUser();
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public void setParentId(String parentId) {
	    this.parentId = parentId;
	}
}
