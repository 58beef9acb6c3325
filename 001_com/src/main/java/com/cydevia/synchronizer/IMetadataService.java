package com.cydevia.synchronizer;

import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.IProxyMetadata;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * extension of the standard metadata that provides further methods.
 *
 * @see IProxyMetadata
 */
public interface IMetadataService {

    /**
     * Creates a proxy from the proxy configuration.
     *
     * The caller needs to dispose the temporary proxy after use.
     *
     * @param projectId the project ID
     * @param configuration the proxy configuration
     *
     * @return the proxy
     */
    @NotNull
    IProxy createTemporaryProxy(@Nullable String projectId, @NotNull IProxyConfiguration configuration);

    /**
     * Gets the metadata of the given configuration.
     *
     * @param projectId the project ID
     * @param configuration the proxy configuration
     * @return the metadata
     */
    @NotNull
    IProxyMetadata loadMetadata(@Nullable String projectId, @NotNull IProxyConfiguration configuration);

    /**
     * Gets the metadata of the given configuration.
     *
     * @param projectId the project ID
     * @param configuration the proxy configuration
     * @param documentLocations the list of document/module locations
     * @return the metadata
     */
    @NotNull
    IProxyMetadata loadMetadata(@Nullable String projectId, @NotNull IProxyConfiguration configuration,
            @Nullable Collection<String> documentLocations);
}
