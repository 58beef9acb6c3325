package com.cydevia.synchronizer;

import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * export service to be used to export to ReqIf and/or import ReqIf files into Cydevia.
 *
 */
public interface IExchangeService {

    /**
     * Starts an asynchronous import of documents into the given project.
     *
     * @param configurations the collection of specification configurations (define which spec is imported to which
     *            Cydevia module)
     * @param projectId the project ID
     * @return the job ID of the started import job.
     */
    @NotNull
    String startImport(@NotNull Collection<SpecificationConfiguration> configurations, @NotNull String projectId);

    /**
     * create cydevia document with same name as configuration.
     *
     * @param space the space to use for document
     * @param documentName the name of the document
     * @param projectId id of cydevia project
     * @param documentTypeId the id of the document type
     */
    void createCydeviaDocument(@NotNull String projectId, @NotNull String space, @NotNull String documentName,
            @Nullable String documentTypeId);

    /**
     * Save configuration.
     *
     * @param projectId the project ID where the document exists.
     * @param documentName the document name
     * @param configuration the configuration
     */
    void saveConfiguration(@NotNull String projectId, @NotNull String documentName,
            @NotNull SpecificationConfiguration configuration);

    /**
     * loads the configuration from the location specified.
     *
     *
     * @param projectId the project ID where the document exists.
     * @param documentName the document name
     * @return the configuration, or null
     */
    @Nullable
    SpecificationConfiguration loadConfiguration(@NotNull String projectId, @NotNull String documentName);
}
