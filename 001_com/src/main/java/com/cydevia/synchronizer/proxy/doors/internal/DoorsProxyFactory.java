/*
 * Builds a DoorsProxy for each proxy configuration. It checks the configuration first, gets or
 * reuses a connection from the DOORS service by remote connection id, and takes the configured
 * module from that connection. The module is passed to the proxy together with the OLE converter
 * and the context's logger. The injected constructor uses the shared OleConverter instance, while
 * the three-argument constructor lets a caller supply another converter.
 */
package com.cydevia.synchronizer.proxy.doors.internal;

import com.google.inject.Inject;
import com.cydevia.ooxml.oleconverter.IOleConverter;
import com.cydevia.ooxml.oleconverter.OleConverter;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.IProxyFactory;
import com.cydevia.synchronizer.proxy.doors.DoorsProxyConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DoorsProxyFactory implements IProxyFactory {

    private final InternalDoorsService doorsService;
    private final ISynchronizationContext context;
    private final IOleConverter oleConverter;

    @Inject
    public DoorsProxyFactory(
            @NotNull InternalDoorsService doorsService,
            @NotNull ISynchronizationContext context) {
        // Guice uses this constructor, so injected factories share the OleConverter singleton.
        this(doorsService, context, OleConverter.getInstance());
    }
    
    public DoorsProxyFactory(
            @NotNull InternalDoorsService doorsService,
            @NotNull ISynchronizationContext context,
            @NotNull IOleConverter oleConverter) {
        this.doorsService = doorsService;
        this.context = context;
        this.oleConverter = oleConverter;
    }

    @NotNull
    @Override
    public IProxy createProxy(@NotNull IProxyConfiguration configuration) {
        // Any configuration passed in must be a DoorsProxyConfiguration, or the cast fails.
        DoorsProxyConfiguration doorsConfiguration = (DoorsProxyConfiguration) configuration;

        // A non-null message marks the configuration as invalid, and it is thrown before any
        // connection is opened.
        String configurationError = doorsConfiguration.checkConfiguration();
        if (configurationError != null) {
            throw new SynchronizationException(configurationError);
        }

        InternalDoorsConnection connection = doorsService
                .getOrCreateConnection(doorsConfiguration.getRemoteConnectionId());
        IDoorsModule module = connection.getModule(doorsConfiguration.getModuleId());
        // The DoorsProxy constructor loads metadata and throws if the module does not exist.
        return new DoorsProxy(module, oleConverter, context.getLogger());
    }

    @Override
    @Nullable
    public String checkConnection(@NotNull IConnection connection) {
        // This returns null for every connection, so no connection error is ever reported.
        return null;
    }
}
