/*
 * Root of the synchronizer configuration: sync pairs and connections, each keyed by id; JSON is
 * deserialized into SyncConfiguration.
 */
package com.cydevia.synchronizer.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.cydevia.synchronizer.internal.configuration.SyncConfiguration;

import java.util.Map;

@JsonDeserialize(as = SyncConfiguration.class)
public interface ISyncConfiguration {

    /**
     * Key under which ConfigurationHelper loads and saves this configuration in the repository
     * config service.
     */
    public static final String CONFIGURATION_ID = "com.cydevia.synchronizer.configuration";

    Map<String, ISyncPair> getSyncPairs();

    Map<String, IConnection> getConnections();
}
