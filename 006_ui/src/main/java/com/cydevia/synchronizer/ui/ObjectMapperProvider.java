package com.cydevia.synchronizer.ui;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.ISynchronizationService;
import com.cydevia.synchronizer.configuration.IConnection;

import javax.inject.Inject;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Provider for object mappers. Objects are mapped to and from JSON using Jackson.
 * The constructed mappers are configured using the supplied {@link ISynchronizationService}.
 *
 */
@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {
	
	private ISynchronizationService synchronizationService;
	
	/**
	 * Creates a new {@link ObjectMapperProvider}
	 * A instance of {@link ISynchronizationService} will be injected by 
	 * {@link ObjectMapperProvider#setSynchronizationService(ISynchronizationService)}
	 */
	public ObjectMapperProvider() {
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}
	
	@Inject
	public void setSynchronizationService(ISynchronizationService synchronizationService) {
		this.synchronizationService = synchronizationService;
	}
	
	@Override
	public ObjectMapper getContext(Class<?> type) {
	    ObjectMapper result = new ObjectMapper();
	    // read-only properties such as "enabled" and "script" come back in the JSON a client PUTs
	    result.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
       for (Class<? extends IProxyConfiguration> clazz : synchronizationService.getConfigurationClasses() ) {
    	   result.registerSubtypes(clazz);
       }
	   for (Class<? extends IConnection> clazz: synchronizationService.getConnectionClasses()) {
		   result.registerSubtypes(clazz);
	   }
	   return result;
	}

}
