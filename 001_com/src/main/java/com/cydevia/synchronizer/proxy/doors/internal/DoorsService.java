/*
 * Keeps one DOORS connection per id in a concurrent map. createConnection draws a fresh id;
 * getOrCreateConnection builds a connection only the first time an id is seen; getConnection only
 * looks one up; removeConnection drops it. Each new connection gets the shared command processor,
 * this service, and the metadata and exchange factory instances taken from their providers at that
 * moment.
 */
package com.cydevia.synchronizer.proxy.doors.internal;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.cydevia.core.util.UUID;
import com.cydevia.synchronizer.IExchangeServiceFactory;
import com.cydevia.synchronizer.IMetadataService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The open DOORS connections by id. The services are fetched when a connection opens, because
 * they depend on this service in turn.
 */
@Singleton
public class DoorsService implements InternalDoorsService {

    /**
     * A ConcurrentHashMap lets several threads open, look up and remove connections at the same
     * time.
     */
    private final Map<String, InternalDoorsConnection> connections = new ConcurrentHashMap<>();

    private final ICommandProcessor commandProcessor;

    private final Provider<IMetadataService> metadataService;

    private final Provider<IExchangeServiceFactory> exchangeServiceFactory;

    @Inject
    public DoorsService(ICommandProcessor commandProcessor, Provider<IMetadataService> metadataService,
            Provider<IExchangeServiceFactory> exchangeServiceFactory) {
        this.commandProcessor = commandProcessor;
        this.metadataService = metadataService;
        this.exchangeServiceFactory = exchangeServiceFactory;
    }

    @Override
    @NotNull
    public InternalDoorsConnection createConnection() {
        return getOrCreateConnection(UUID.nextUUID());
    }

    @Override
    @NotNull
    public InternalDoorsConnection getOrCreateConnection(@NotNull final String connectionId) {
        // computeIfAbsent runs the factory at most once per absent id, so concurrent calls for the
        // same id share one connection; the providers are asked only here.
        return connections.computeIfAbsent(connectionId,
                id -> new DoorsConnection(id, commandProcessor, this, metadataService.get(), exchangeServiceFactory.get()));
    }

    @Override
    @Nullable
    public InternalDoorsConnection getConnection(@NotNull final String connectionId) {
        return connections.get(connectionId);
    }

    @Override
    public void removeConnection(@NotNull final String connectionId) {
        // Only removes the map entry; a later getOrCreateConnection with the same id builds a new
        // connection.
        connections.remove(connectionId);
    }
}
