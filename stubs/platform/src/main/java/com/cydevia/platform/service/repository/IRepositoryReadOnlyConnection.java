/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.service.repository;

import java.io.InputStream;
import com.cydevia.subterra.base.location.ILocation;
import java.util.Collection;

public interface IRepositoryReadOnlyConnection {
    boolean exists(ILocation l);
    InputStream getContent(ILocation l);
    Collection<ILocation> getSubLocations(ILocation l, boolean recursive);
    String getLastRevision(ILocation l);
}
