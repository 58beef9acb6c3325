package com.cydevia.synchronizer.model;

import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.configuration.IConnection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds proxies from a configuration and checks connections. For checkConnection, a null result
 * means success and a non-null result is the error message.
 */
public interface IProxyFactory {

    /**
     * Instantiates proxy
     *
     * @param configuration connection configuration
     * @return IProxy implementation
     */
    @NotNull IProxy createProxy(@NotNull IProxyConfiguration configuration);

    /**
     * Checks connection
     *
     * @param connection
     * @return String error message or null if connection is OK
     */
    @Nullable String checkConnection(@NotNull IConnection connection);

}
