/*
 * Contract for finding, loading and saving a project's specification configurations and its
 * templates, where a null project means the global templates.
 */
package com.cydevia.synchronizer.proxy.configuration;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IConfigurationService {

	/**
	 * isForFile chooses between the configurations mapped to the document and one configuration
	 * per ReqIF file that those do not use.
	 */
	public Collection<SpecificationConfiguration> findConfigurations(@NotNull String cydeviaProject, @NotNull String space, @NotNull String document, boolean isForFile);

	/**
	 * Returns null when no configuration with that name is stored.
	 */
	@Nullable
	public SpecificationConfiguration loadConfiguration(@NotNull String cydeviaProject, @NotNull String configurationName);

	void saveConfigurationAsTemplate(@Nullable String project, @NotNull String templateName, @NotNull SpecificationTemplate configuration);

	public void saveConfiguration(@NotNull String cydeviaProject, @NotNull String configurationName, @NotNull SpecificationConfiguration configuration);

	@NotNull
	public Collection<SpecificationTemplate> loadTemplates(@Nullable String project);
}
