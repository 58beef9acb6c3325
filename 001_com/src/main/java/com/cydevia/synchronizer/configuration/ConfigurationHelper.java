/*
 * Loads and saves the synchronizer configuration of sync pairs and connections through the
 * repository config service. The configuration is scoped to a project's context, or to the global
 * "default" context when the project id is null. loadConfiguration returns a writable or read-only
 * copy, or an empty one when nothing is stored, and loads connection credentials for the given
 * project. create, update and saveOrActivateConnection each load the writable copy, compare the
 * existing entry's owning project, then add the entry and persist through saveConfiguration inside
 * a transaction. getProjectsUsing finds projects holding account-vault credentials for a global
 * connection.
 */
package com.cydevia.synchronizer.configuration;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.internal.security.UserAccountVault;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.TransactionalExecutor;
import com.cydevia.synchronizer.internal.configuration.LoadContext;
import com.cydevia.synchronizer.internal.configuration.SyncConfiguration;

import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigurationHelper {

    @Inject
    private IRepositoryConfigService configService;
    @Inject
    private IProjectService projectService;
    @Inject
    private TransactionalExecutor executor;
    @Inject
    private ISynchronizationContext context;

    @NotNull
    public SyncConfiguration loadConfiguration(@Nullable String projectId, boolean write) {
        // An unresolvable project makes loadContextId throw IllegalArgumentException before the
        // config service is asked for anything.
        IContextId contextId = loadContextId(projectId);
        LoadContext loadContext;
        if (write) {
            // The update path returns the LoadContext directly, while the read path unwraps it
            // with getData(); both are cast to LoadContext.
            loadContext = (LoadContext) configService.getConfigurationForUpdate(ISyncConfiguration.CONFIGURATION_ID, contextId);
        } else {
            loadContext = (LoadContext) configService.getReadConfiguration(ISyncConfiguration.CONFIGURATION_ID, contextId).getData();
        }
        SyncConfiguration syncConfiguration;
        // A null load context means nothing is stored yet, so callers get an empty configuration
        // instead of null.
        if (loadContext == null) {
            syncConfiguration = new SyncConfiguration();
        } else {
            syncConfiguration = loadContext.getConfiguration();
        }
        // Credentials are refreshed on every load, on the writable path as well.
        initializeCredentials(projectId, syncConfiguration);
        return syncConfiguration;
    }

    private void initializeCredentials(String projectId, SyncConfiguration syncConfiguration) {
        // For the global context (null project) connections keep the credentials they were stored
        // with.
        if (projectId != null) {
            for (IConnection connection : syncConfiguration.getConnections().values()) {
                connection.initializeCredentials(projectId);
            }
        }
    }

    public void saveConfiguration(@Nullable final String projectId, @NotNull final ISyncConfiguration configuration) {
        try {
            // Any exception from the transactional save, checked or not, is rethrown wrapped in a
            // RuntimeException.
            executor.doInTransaction(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    // The context id is resolved inside the transaction, so an unresolvable
                    // project surfaces here as the wrapped exception.
                    configService.saveConfiguration(ISyncConfiguration.CONFIGURATION_ID, loadContextId(projectId), configuration);
                    return null;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    public IContextId loadContextId(@Nullable String projectId) {
        if (projectId == null) {
            return ContextId.getGlobalContextId("default");
        }

        IProject project = projectService.getProject(projectId);
        if (project.isUnresolvable()) {
            throw new IllegalArgumentException("Can't access " + projectId + ".");
        }

        return project.getContextId();
    }

    /**
     * Updates an existing sync pair.
     */
    public boolean update(@NotNull ISyncPair syncPair, @Nullable String projectId, @NotNull String id) {
        // The path id must equal the pair's own id, otherwise update could overwrite a different
        // pair.
        if (!id.equals(syncPair.getId())) {
            throw new IllegalArgumentException("ID in sync pair and passed ID did not match.");
        }
        return save(syncPair, projectId, true);
    }

    public boolean create(@NotNull ISyncPair syncPair, @Nullable String projectId) {
        return save(syncPair, projectId, false);
    }

    private boolean save(@NotNull ISyncPair syncPair, @Nullable String projectId, boolean update) {
        SyncConfiguration configuration = loadConfiguration(projectId, true);
        ISyncPair existingPair = configuration.getSyncPairs().get(syncPair.getId());
        // update demands an existing pair with the same project id (two nulls count as equal);
        // create demands the opposite, so it also proceeds when the id exists with a different
        // project id, e.g. existing project "A", projectId null.
        boolean performSave = update == (existingPair != null && ObjectUtils.equalsWithNull(existingPair.getProjectId(), projectId));
        if (performSave) {
            // The pair is put into the writable copy and the whole configuration is then saved.
            configuration.addSyncPair(syncPair);
            saveConfiguration(projectId, configuration);
        }
        return performSave;
    }

    public boolean saveOrActivateConnection(@NotNull IConnection connection, @Nullable String projectId, boolean update) {
        SyncConfiguration configuration = loadConfiguration(projectId, true);
        // The existing connection is looked up in a separate read-only load, while changes go into
        // the writable copy loaded just above.
        IConnection existingConnection = loadConfiguration(projectId, false).getConnections().get(connection.getId());
        boolean performSave = update == (existingConnection != null && ObjectUtils.equalsWithNull(existingConnection.getProjectId(), projectId));
        // Activation is an update of a stored global connection from a project context: with
        // update true, existing project null and projectId "A", performSave is false (null vs "A")
        // but activate is true, so credentials for "A" are loaded and nothing is saved.
        boolean activate = update && existingConnection != null && existingConnection.getProjectId() == null && projectId != null;
        if (activate) {
            assert projectId != null;
            connection.initializeCredentials(projectId);
        } else {
            // Only this branch writes to the repository; activation changes just the passed
            // connection object.
            if (performSave) {
                configuration.addConnection(connection);
                saveConfiguration(projectId, configuration);
            }
        }
        return performSave || activate;
    }

    /**
     * Nothing is persisted here; only the passed object's credentials change.
     */
    public void updateConnection(@NotNull String projectId, @NotNull IConnection connection) {
        connection.initializeCredentials(projectId); // this updates name/pw if in vault
    }

    public Collection<String> getProjectsUsing(@Nullable IConnection connection) {
        Collection<String> projects = new HashSet<String>();
        // A null connection or one owned by a project gives an empty set, since only global
        // connections can be shared.
        if (connection == null || connection.getProjectId() != null) {
            return projects;
        } else {
            String connectionId = connection.getId();
            Set<String> accountVaultKeys = UserAccountVault.getInstance().getRecords().keySet();
            // Keys look like "connectors.<project>.<connectionId>.<rest>"; group 1 is a dot-free
            // project segment and the id is quoted to match literally, so
            // "connectors.A.jira1.user" with id "jira1" yields "A".
            Pattern pattern = Pattern.compile("connectors\\.([^.]+)\\." + Pattern.quote(connectionId) + "\\..*");
            for (String accountVaultKey : accountVaultKeys) {
                Matcher matcher = pattern.matcher(accountVaultKey);
                if (matcher.matches()) {
                    projects.add(matcher.group(1));
                }
            }

            // Candidates are pruned through the iterator so removal during the loop is allowed.
            Iterator<String> iterator = projects.iterator();
            while (iterator.hasNext()) {
                String project = iterator.next();
                if (projectService.getProject(project).isUnresolvable()) {
                    iterator.remove();
                    continue;
                }
                try {
                    SyncConfiguration configuration = loadConfiguration(project, false);
                    IConnection existingConnection = configuration.getConnections().get(connectionId);
                    // A project that stores a connection under the same id with its own project id
                    // is using that one, not the global one.
                    if (existingConnection != null && existingConnection.getProjectId() != null) {
                        iterator.remove();
                        continue;
                    }
                } catch (Exception e) {
                    context.getLogger().warn(
                            String.format("Failed to check if %s uses global connection %s: %s", project, connectionId, e.getMessage()));
                    iterator.remove();
                }
            }

            return projects;
        }
    }

}
