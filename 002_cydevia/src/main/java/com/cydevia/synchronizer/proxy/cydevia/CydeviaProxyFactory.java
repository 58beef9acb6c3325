/*
 * Builds Cydevia proxies for the synchronizer. The injector supplies the tracker, security,
 * transaction, duration and context services once, and each createProxy call passes them, along
 * with the context's logger, to a new CydeviaProxy together with the caller's configuration.
 * Connection checks are not supported.
 */
package com.cydevia.synchronizer.proxy.cydevia;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.TransactionalExecutor;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.IProxyFactory;
import com.cydevia.synchronizer.proxy.cydevia.model.CydeviaDurationHelper;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates Cydevia proxies from injected platform services that are shared by every proxy it
 * creates.
 */
public class CydeviaProxyFactory implements IProxyFactory {

    private final ITrackerService trackerService;
    private final ISecurityService securityService;
    private final TransactionalExecutor transactionalExecutor;
    private final CydeviaDurationHelper durationHelper;
    /**
     * Used only to give a logger to each new proxy.
     */
    private final ISynchronizationContext context;

    @Inject
    public CydeviaProxyFactory(ITrackerService trackerService, ISecurityService securityService, TransactionalExecutor transactionalExecutor,
            CydeviaDurationHelper durationHelper, ISynchronizationContext context) {
        this.trackerService = trackerService;
        this.securityService = securityService;
        this.transactionalExecutor = transactionalExecutor;
        this.durationHelper = durationHelper;
        this.context = context;
    }
    
    @Override
    @NotNull
    public  IProxy createProxy(@NotNull  IProxyConfiguration configuration) {
        // Callers must pass a CydeviaProxyConfiguration. Any other configuration fails here with
        // a ClassCastException.
        CydeviaProxyConfiguration cydeviaConfiguration = (CydeviaProxyConfiguration) configuration;
        // The logger is read from the context on every call, so each proxy gets whatever logger
        // the context holds at that moment.
        return new CydeviaProxy(cydeviaConfiguration, transactionalExecutor, context.getLogger(), durationHelper, securityService, trackerService);
    }
    
    @Override
    @Nullable
    public String checkConnection(@Nullable IConnection connection) {
        // Every call throws, including calls with a null connection, so this factory cannot be
        // used to test a connection.
        throw new UnsupportedOperationException();
    }
}
