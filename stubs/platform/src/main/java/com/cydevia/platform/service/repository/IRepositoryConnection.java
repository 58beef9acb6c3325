/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.service.repository;

import java.io.InputStream;
import com.cydevia.subterra.base.location.ILocation;

public interface IRepositoryConnection extends IRepositoryReadOnlyConnection {
    void create(ILocation l, InputStream in);
    void setContent(ILocation l, InputStream in);
    void makeFolders(ILocation l);
}
