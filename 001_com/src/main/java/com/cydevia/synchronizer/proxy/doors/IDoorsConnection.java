/*
 * Operations a DOORS client connection offers: probing that a client answers, and listing projects
 * and module metadata. It also produces the script a client runs to attach. Imports are started,
 * documents created and specification configurations loaded and saved per project id.
 */
package com.cydevia.synchronizer.proxy.doors;

import com.cydevia.synchronizer.model.IProxyMetadata;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IDoorsConnection {

    @NotNull
    String getId();

    void waitForClientConnection();

    @NotNull
    Collection<String> loadProjects();

    @NotNull
    String getConnectionScript();

    @NotNull
    IDoorsProject getProjectByName(@NotNull String name);

    void close();

    @NotNull
    IProxyMetadata loadMetadata(@NotNull String moduleId);

    @NotNull
    String startImport(@NotNull String projectId, @NotNull Collection<SpecificationConfiguration> configurations);

    void createCydeviaDocument(@NotNull String projectId, @NotNull String space, @NotNull String documentName, @Nullable String documentTypeId);

    /**
     * In DoorsConnection, ids with no stored configuration are skipped, so the result can be
     * shorter than ids.
     */
    @NotNull
    Collection<SpecificationConfiguration> loadConfigurations(@NotNull String projectId, @NotNull Collection<String> ids);

    void saveConfigurations(@NotNull String projectId, @NotNull Collection<SpecificationConfiguration> configuration);

}
