package com.cydevia.synchronizer;

import com.cydevia.synchronizer.model.Option;

import java.util.Collection;

/**
 * extended metadata provider that more detailed information about metadata.
 *
 */
public interface IExtendedMetadataProvider {

    /**
     * Returns a collection of available options (values) for the specified field on the specified type (Id) of a
     * proxy. Can be used to provide detailed meta information if the platform doesn't have the information.
     *
     * @param projectId the project ID
     * @param id the Id of the field type to return the available options for.
     * @return the collection of Options available for that field on that type.
     *
     */
    Collection<Option> getAvailableOptions(String projectId, String id);

}
