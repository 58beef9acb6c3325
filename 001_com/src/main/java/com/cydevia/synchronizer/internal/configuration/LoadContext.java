/*
 * Holds the state of one configuration read or write: the location's project id, the unmarshalled
 * configuration, and every proxy configuration seen. The two inner adapters write into this shared
 * state while JAXB runs, so they must be registered before unmarshalling starts. After parsing,
 * setConfiguration must be called before injectConnections or merge, because both read the
 * configuration.
 */
package com.cydevia.synchronizer.internal.configuration;

import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.configuration.IProjectAware;
import com.cydevia.synchronizer.configuration.ISyncPair;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoadContext {

    private SyncConfiguration configuration;
    @Nullable
    private final String projectId;

    /**
     * Records each proxy configuration as JAXB reads it, so injectConnections can find connection
     * placeholders later. Anything else is rejected with IllegalArgumentException, failing the
     * unmarshal.
     */
    public class ProxyConfigurationTracker extends XmlAdapter<Object, Object> {

        @Override
        public Object marshal(Object v) throws Exception {
            return v;
        }

        @Override
        public Object unmarshal(Object v) throws Exception {
            if (v instanceof IProxyConfiguration) {
                proxyConfigurations.add((IProxyConfiguration) v);
                if (v instanceof IProjectAware)
                    ((IProjectAware) v).setProject(projectId);
                return v;
            } else
                throw new IllegalArgumentException("Expected an IProxyConfiguration.");
        }

    }

    public class ProjectAwareAdapter extends XmlAdapter<Object, Object> {

        @Override
        public Object unmarshal(Object v) throws Exception {
            setProject(v);
            return v;
        }

        @Override
        public Object marshal(Object v) throws Exception {
            setProject(v);
            return v;
        }

        /**
         * Does nothing when there is no project id, so objects outside a project keep whatever
         * project they had.
         */
        private void setProject(Object v) {
            if (LoadContext.this.projectId != null && v instanceof IProjectAware) {
                IProjectAware projectAware = (IProjectAware) v;
                projectAware.setProject(LoadContext.this.projectId);
            }
        }

    }

    @NotNull
    private final Collection<IProxyConfiguration> proxyConfigurations = new ArrayList<IProxyConfiguration>();

    LoadContext(@Nullable String projectId) {
        this.projectId = projectId;
    }

    public SyncConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(SyncConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Each call returns a new adapter instance, but all of them write to this context's single
     * proxy list.
     */
    public ProxyConfigurationTracker getProxyConfigurationTracker() {
        return new ProxyConfigurationTracker();
    }

    public ProjectAwareAdapter getProjectAwareAdapter() {
        return new ProjectAwareAdapter();
    }

    /**
     * Only proxies still holding a ConnectionPlaceholder change. For placeholder "x": if "x" is
     * among the configuration's connections, the loaded connection replaces it; if not,
     * removeMissing false keeps the placeholder, and true sets the connection to null.
     */
    public void injectConnections(boolean removeMissing) {
        for (IProxyConfiguration proxyConfiguration : this.proxyConfigurations) {
            IConnection connection = proxyConfiguration.getConnection();
            if (connection instanceof ConnectionPlaceholder) {
                IConnection loadConnection = configuration.getConnections().get(connection.getId());
                if (removeMissing || loadConnection != null) {
                    proxyConfiguration.setConnection(loadConnection);
                }
            }
        }
    }

    /**
     * Later contexts win on id clashes, since adding a pair or connection replaces any with the
     * same id. The left and right proxies of each incoming pair are tracked, so a final
     * injectConnections covers them too.
     */
    public void merge(LoadContext subLoadContext) {
        for (ISyncPair pair : subLoadContext.getConfiguration().getSyncPairs().values()) {
            configuration.addSyncPair(pair);
            IProxyConfiguration left = pair.getLeft();
            if (left != null)
                proxyConfigurations.add(left);
            IProxyConfiguration right = pair.getRight();
            if (right != null)
                proxyConfigurations.add(right);
        }
        for (IConnection connection : subLoadContext.getConfiguration().getConnections().values()) {
            configuration.addConnection(connection);
        }
    }
}
