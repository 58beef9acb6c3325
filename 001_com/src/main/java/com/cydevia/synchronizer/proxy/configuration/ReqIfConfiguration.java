/*
 * Carries the ReqIF side of a configuration and adapts it to IProxyConfiguration and
 * IProjectAware. It has no connection, reports the fixed system id ReqIF, and exposes one project
 * id field under two property names. validate checks the three values a synchronization needs
 * before the configuration is used.
 */
package com.cydevia.synchronizer.proxy.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.configuration.IProjectAware;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ReqIF side of a specification configuration. The file name, the document name, the
 * specification id, doorsCompatibilityMode and isRif are stored as XML attributes. The project id
 * and disableVirtualHeadings are transient. They must be set again after loading.
 */
public class ReqIfConfiguration implements IProxyConfiguration, IProjectAware {
	public static final String SYSTEM_ID = "ReqIF";
	private String fileName;
	private String documentName;

	/**
	 * This value is written to XML, but ConfigurationService overwrites it with the stored file's
	 * id after loading, so a value read from the file does not survive there.
	 */
	@Nullable
	private String specificationId;

	private String projectId;
	/**
	 * Stored as an XML attribute and false unless set.
	 */
	private boolean doorsCompatibilityMode;
	private boolean disableVirtualHeadings;

	private boolean isRif;

	public ReqIfConfiguration() {
	}

	public ReqIfConfiguration(@NotNull String fileName, @NotNull String documentName,
			@Nullable String specificationId) {
		this.fileName = fileName;
		this.documentName = documentName;
		this.specificationId = specificationId;
	}

	@Override
	@XmlTransient
	@Nullable
	public IConnection getConnection() {
		// Always null and marked transient, so nothing about a connection is written to or read
		// from XML.
		return null;
	}

	@Override
	public void setConnection(@Nullable IConnection connection) {
		// no connection here, do nothing
	}

	@Override
	@NotNull
	public String getSystemIdentifier() {
		return SYSTEM_ID;
	}

	@XmlAttribute
	@NotNull
	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(@NotNull String documentName) {
		this.documentName = documentName;
	}

	/**
	 * Reads the same field as getProjectId. setProject implements IProjectAware, and
	 * ConfigurationService uses setProjectId; both getters are transient, so the value never
	 * reaches the file.
	 */
	@XmlTransient
	@NotNull
	public String getProject() {
		return projectId;
	}

	@Override
	public void setProject(@Nullable String projectId) {
		this.projectId = projectId;
	}

	@XmlAttribute
	@NotNull
	public String getFileName() {
		return fileName;
	}

	public void setFileName(@NotNull String fileName) {
		this.fileName = fileName;
	}

	@XmlAttribute
	@Nullable
	public String getSpecificationId() {
		return specificationId;
	}

	@XmlTransient
	@JsonIgnore
	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(@Nullable String projectId) {
		this.projectId = projectId;
	}

	public void setSpecificationId(@Nullable String specificationId) {
		this.specificationId = specificationId;
	}

	@XmlAttribute
	public boolean isDoorsCompatibilityMode() {
		return doorsCompatibilityMode;
	}

	public void setDoorsCompatibilityMode(boolean doorsCompatibilityMode) {
		this.doorsCompatibilityMode = doorsCompatibilityMode;
	}

	@XmlTransient
	public boolean isDisableVirtualHeadings() {
		return disableVirtualHeadings;
	}

	/**
	 * The argument is stored unchanged, so true disables virtual headings.
	 */
	public void setDisableVirtualHeadings(boolean useVirualHeadings) {
		this.disableVirtualHeadings = useVirualHeadings;
	}

	/**
	 * Deprecated yet still an XML attribute, so the flag is both read from and written to stored
	 * files.
	 */
	@Deprecated
	@XmlAttribute
	public boolean isRif() {
		return isRif;
	}

	public void setRif(boolean isRif) {
		this.isRif = isRif;
	}

	/**
	 * Checks the file name, the document name and the specification id in that order and throws on
	 * the first that is missing. Only the specification id is tested for null; the other two are
	 * taken as non-null per their annotations.
	 */
	public void validate() throws SynchronizationException {
		final String fileName = getFileName();
		if (fileName.isEmpty()) {
			throw new SynchronizationException("Missing parameter file name.");
		}
		final String documentName = getDocumentName();
		if (documentName.isEmpty()) {
			throw new SynchronizationException("Missing parameter document name.");
		}

		final String specificationId = getSpecificationId();
		if (specificationId == null || specificationId.isEmpty()) {
			throw new SynchronizationException("Missing parameter specification id.");
		}
	}

	/**
	 * Includes the transient project id and disableVirtualHeadings, which a saved file does not
	 * contain.
	 */
	@Override
	public String toString() {
		return "ReqIfConfiguration [fileName=" + fileName + ", documentName=" + documentName + ", specificationId="
				+ specificationId + ", projectId=" + projectId + ", doorsCompatibilityMode=" + doorsCompatibilityMode
				+ ", disableVirtualHeadings=" + disableVirtualHeadings + ", isRif=" + isRif + "]";
	}
}
