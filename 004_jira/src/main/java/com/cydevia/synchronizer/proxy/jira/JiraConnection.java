/*
 * Holds the Jira server URL alongside the inherited id, user and password, and check reports which
 * of user, password and server URL is null or empty.
 */
package com.cydevia.synchronizer.proxy.jira;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.spi.Connection;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;

import org.jetbrains.annotations.Nullable;

public class JiraConnection extends Connection {
	@XmlAttribute
	private String serverUrl;

	@Deprecated
	public JiraConnection() {
	}

	public JiraConnection(final String id, final String serverUrl, final String user, final String password) {
		super(id, user, password);
		this.serverUrl = serverUrl;
	}

	public String getServerUrl() {
		return this.serverUrl;
	}

	@Override
	public @Nullable String check() {
		final Collection<String> missing = new ArrayList<String>();

		if (getUser() == null || getUser().isEmpty()) {
			missing.add(Localization.getString("definition.user"));
		}
		if (getPassword() == null || getPassword().isEmpty()) {
			missing.add(Localization.getString("synchronizer.ui.password"));
		}
		if (getServerUrl() == null || getServerUrl().isEmpty()) {
			missing.add(Localization.getString("synchronizer.ui.serverUrl"));
		}
		// Labels are added in check order, and the regex strips the brackets that
		// Collection.toString adds, so [User, Password] becomes User, Password inside the
		// localized message. A null result means nothing is missing.
		return missing.isEmpty() ? null : Localization.getString("synchronizer.jira.missingParameters", new String[] { missing.toString().replaceAll("^\\[(.*)\\]$", "$1") });
	}
}
