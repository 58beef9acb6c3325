/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.repository.config;

public interface IDataHandlerContext<T> {
}
