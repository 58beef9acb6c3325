/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

public interface IRepositoryService {
    IRepositoryConnection getConnection(ILocation l);
    IRepositoryReadOnlyConnection getReadOnlyConnection(ILocation l);
}
