/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.repository.config;

import com.cydevia.subterra.base.location.ILocation;

public class RepositoryConfigurationException extends RuntimeException {
    public RepositoryConfigurationException(ILocation l, String m, Throwable t) { super(m, t); }
}
