/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.repository.config;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface IRepositoryConfigService {
    Object getConfigurationForUpdate(String configId, IContextId contextId);
    IReadConfiguration getReadConfiguration(String configId, IContextId contextId);
    void saveConfiguration(String configId, IContextId contextId, Object data);
    interface IReadConfiguration { Object getData(); }
}
