/*
 * Assisted-inject factory: each service it creates is bound to the repository passed in.
 */
package com.cydevia.synchronizer.proxy.configuration;

import com.cydevia.synchronizer.proxy.InternalRepository;

import org.jetbrains.annotations.NotNull;

public interface IConfigurationServiceFactory {

	@NotNull
	IConfigurationService create(@NotNull InternalRepository repository);
}
