/*
 * Stand-in of the Cydevia platform: the repository configuration. A configuration
 * id is registered with its data handler and file name; the file lives in the .cydevia folder of
 * each context. A project reads the global file, then its own.
 */
package com.cydevia.platform.internal;

import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RepositoryConfigService implements IRepositoryConfigService {

    private final Map<String, Supplier<AbstractDataHandler>> handlers = new ConcurrentHashMap<String, Supplier<AbstractDataHandler>>();

    private final Map<String, AbstractDataHandler> createdHandlers = new ConcurrentHashMap<String, AbstractDataHandler>();

    private final Map<String, String> fileNames = new ConcurrentHashMap<String, String>();

    @Inject
    private IContextService contextService;

    /** The handler is created on first use, after the global injector exists. */
    public void register(String configId, Supplier<AbstractDataHandler> handler, String fileName) {
        handlers.put(configId, handler);
        fileNames.put(configId, fileName);
    }

    private AbstractDataHandler handler(String configId) {
        return createdHandlers.computeIfAbsent(configId, id -> {
            if (!handlers.containsKey(id)) {
                throw new IllegalArgumentException("No data handler for " + id);
            }
            return handlers.get(id).get();
        });
    }

    private ILocation file(String configId, IContextId contextId) {
        return contextService.getContextforId(contextId).getLocation().append(".cydevia").append(fileNames.get(configId));
    }

    @Override
    public Object getConfigurationForUpdate(String configId, IContextId contextId) {
        List<ILocation> locations = new ArrayList<ILocation>();
        if (contextId.getContextName() != null) {
            locations.add(file(configId, ContextId.getGlobalContextId("default")));
        }
        locations.add(file(configId, contextId));
        return handler(configId).readLocations(locations, null);
    }

    @Override
    public IReadConfiguration getReadConfiguration(String configId, IContextId contextId) {
        Object data = getConfigurationForUpdate(configId, contextId);
        return () -> data;
    }

    @Override
    public void saveConfiguration(String configId, IContextId contextId, Object data) {
        handler(configId).writeLocation(file(configId, contextId), data, null);
    }
}
