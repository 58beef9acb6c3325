/*
 * Connection settings for an HP ALM server, plus a second credential set named "database" and an
 * optional database connection string. Both constructors register those credentials with the base
 * Connection and set the admin database name to qcsiteadmin_db, which the setter can replace.
 */
package com.cydevia.synchronizer.proxy.hpalm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.cydevia.synchronizer.spi.Connection;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

public class HpAlmConnection extends Connection {

    private static final String DEFAULT_ADMIN_DB_NAME = "qcsiteadmin_db";

    private String server;

	private String databaseConnection;

	private String adminDBName;



    private final ConnectionCredentials databaseCredentials = new ConnectionCredentials("database");

	@Deprecated
	public HpAlmConnection() {
		addCredentials(databaseCredentials);
		adminDBName = DEFAULT_ADMIN_DB_NAME;
	}

	public HpAlmConnection(String id, String user, String password, String server) {
		super(id, user, password);
		this.server = server;
		addCredentials(databaseCredentials);
		adminDBName = DEFAULT_ADMIN_DB_NAME;
	}

	@JsonProperty
	public String getDatabaseConnection() {
		return databaseConnection;
	}

	/**
	 * Excluded from XML and JSON output, while the setter is a JSON property, so the database
	 * password can be read in but is never written out.
	 */
	@XmlTransient
	@JsonIgnore
	public String getDatabasePassword() {
		return databaseCredentials.getPassword();
	}

	/**
	 * Hidden from XML only; JSON output still includes the database user.
	 */
	@XmlTransient
	public String getDatabaseUser() {
		return databaseCredentials.getUser();
	}

	@XmlAttribute
	public String getServer() {
		return server;
	}

	public void setDatabaseConnection(String connection) {
		this.databaseConnection = connection;
	}

	@JsonProperty
	public void setDatabasePassword(String password) {
		this.databaseCredentials.setPassword(password);
	}

	public void setDatabaseUser(String user) {
		this.databaseCredentials.setUser(user);
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setAdminDBName(String adminDBName) {
		this.adminDBName = adminDBName;
	}


	public String getAdminDBName() {
		return adminDBName;
	}


}
