/*
 * Value holder describing one proxy type: a name, its proxy configuration class, its connection
 * class and an optional UI contribution string. Every field is set in a constructor and afterwards
 * only read through getters.
 */
package com.cydevia.synchronizer;

import com.cydevia.synchronizer.configuration.IConnection;

public class ProxyContribution {

	private String name;
	
	private final Class<? extends IProxyConfiguration> configurationClass;
	private final Class<? extends IConnection> connectionClass;
	
	private final String uiContribution;


	public ProxyContribution(String name, Class<? extends IProxyConfiguration> proxyConfigurationClass, Class<? extends IConnection> connectionConfigurationClass) {
		// The three-argument form leaves the UI contribution null, so callers of getUiContribution
		// must handle null.
		this(name, proxyConfigurationClass, connectionConfigurationClass, null);
	}

	public ProxyContribution(String name, Class<? extends IProxyConfiguration> proxyConfigurationClass, Class<? extends IConnection> connectionConfigurationClass, String uiContribution) {
		this.name = name;
		this.configurationClass = proxyConfigurationClass;
		this.connectionClass = connectionConfigurationClass;
		this.uiContribution = uiContribution;
	}

	public String getName() {
		return name;
	}

	public Class<? extends IProxyConfiguration> getConfigurationClass() {
		return configurationClass;
	}

	public Class<? extends IConnection> getConnectionClass() {
		return connectionClass;
	}

	public String getUiContribution() {
		return uiContribution;
	}

}
