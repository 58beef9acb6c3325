/*
 * Exposes the registered proxy contributions as JSON through one GET endpoint. The constructor
 * asks the global injector to inject members, which calls the setter. The setter builds every
 * description once, and doGet returns that prebuilt list on each request.
 */
package com.cydevia.synchronizer.ui;

import com.google.inject.Inject;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.synchronizer.ProxyContribution;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.model.IProxyFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/proxy_contributions")
public class ProxyContributionResource {
	
	private Collection<ProxyContributionDescription> contributions;
	
	public ProxyContributionResource() {
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}


	/**
	 * Only the map's keys are used and the factories are ignored; each description stores simple
	 * class names, so a configuration class FooConfiguration becomes "FooConfiguration", and a
	 * null connection class stays null.
	 */
	@Inject
	public void setProxyContributions(Map<ProxyContribution,IProxyFactory> contributions) {
		this.contributions=new ArrayList<>(contributions.size());
    	for ( ProxyContribution contribution : contributions.keySet()  ) {
    		Class<? extends IConnection> connectionClass = contribution.getConnectionClass();
    		this.contributions.add(new ProxyContributionDescription(contribution.getName(), contribution.getConfigurationClass().getSimpleName(), connectionClass==null?null:connectionClass.getSimpleName()));
    	}
	}
	
	@GET
	@Produces("application/json")
	public Collection<ProxyContributionDescription> doGet() {
		// The order follows the injected map's key iteration.
		return contributions;
	}

}
