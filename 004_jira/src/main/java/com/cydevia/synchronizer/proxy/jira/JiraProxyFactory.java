/*
 * Creates Jira proxies from their configurations and checks Jira connections, taking its logger
 * from the injected synchronization context. checkConnection runs the connection's local check
 * first and contacts the server through a new JiraConnector only when that check returns no error.
 */
package com.cydevia.synchronizer.proxy.jira;

import com.google.inject.Inject;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.IProxyFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JiraProxyFactory implements IProxyFactory {
    private final ISynchronizationContext context;

    @Inject
    public JiraProxyFactory(ISynchronizationContext context) {
        this.context = context;
    }

    @Override
    public @NotNull IProxy createProxy(@NotNull IProxyConfiguration configuration) {
        // The cast assumes the framework passes only Jira configurations here; any other type
        // throws ClassCastException.
        JiraProxyConfiguration jiraConfiguration = (JiraProxyConfiguration) configuration;
        return new JiraProxy(jiraConfiguration, context.getLogger());
    }

    @Override
    public @Nullable String checkConnection(@NotNull IConnection connection) {
        String configurationErrors = ((JiraConnection)connection).check();
        if (configurationErrors != null) {
            return configurationErrors;
        }
        // Reached only when the local check passed, so the network check is skipped for a
        // connection that is already known to be invalid.
        JiraConnector connector = new JiraConnector((JiraConnection) connection);
        return connector.checkConnection();
    }
}
