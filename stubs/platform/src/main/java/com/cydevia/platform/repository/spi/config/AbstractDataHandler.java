/*
 * Stand-in of the Cydevia platform: base of the handlers that read and write one
 * kind of configuration file in the repository.
 */
package com.cydevia.platform.repository.spi.config;

import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.util.List;

public abstract class AbstractDataHandler {

    private IRepositoryService repository() {
        return GuicePlatform.getGlobalInjector().getInstance(IRepositoryService.class);
    }

    /** Writes processConfig(data) to the location. */
    @SuppressWarnings("rawtypes")
    public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
        try {
            IRepositoryConnection connection = repository().getConnection(location);
            connection.makeFolders(location.getParentLocation());
            connection.setContent(location, processConfig(data));
        } catch (RepositoryConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryConfigurationException(location, "Failed to write configuration", e);
        }
    }

    /** Reads every existing location in order and folds the results with mergeData; null when none exists. */
    @SuppressWarnings("rawtypes")
    public Object readLocations(List locations, IDataHandlerContext context) {
        Object result = null;
        for (Object item : locations) {
            ILocation location = (ILocation) item;
            if (!repository().getReadOnlyConnection(location).exists(location)) {
                continue;
            }
            try (InputStream in = repository().getReadOnlyConnection(location).getContent(location)) {
                Object single = processData(in, location);
                result = result == null ? single : mergeData(result, single);
            } catch (RepositoryConfigurationException e) {
                throw e;
            } catch (Exception e) {
                throw new RepositoryConfigurationException(location, "Failed to read configuration", e);
            }
        }
        return result;
    }

    protected Object mergeData(Object previousResult, Object single) throws Exception {
        return single;
    }

    protected abstract InputStream processConfig(Object config) throws Exception;

    protected abstract Object processData(InputStream in, ILocation location) throws Exception;
}
