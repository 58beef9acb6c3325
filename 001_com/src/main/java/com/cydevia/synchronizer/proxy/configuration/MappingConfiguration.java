/*
 * Holds a configuration's mapping groups as a JAXB bean. The no-arg constructor leaves the list
 * null, and the other constructor keeps the given collection itself.
 */
package com.cydevia.synchronizer.proxy.configuration;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class MappingConfiguration {

	private Collection<MappingGroup> mappingGroups;

	/**
	 * Constructor for serialization.
	 */
	@Deprecated
	public MappingConfiguration() {
	}

	public MappingConfiguration(@NotNull Collection<MappingGroup> mappingGroups) {
		this.mappingGroups = mappingGroups;
	}

	public Collection<MappingGroup> getMappingGroups() {
		return mappingGroups;
	}

	public void setMappingGroups(Collection<MappingGroup> mappingGroups) {
		this.mappingGroups = mappingGroups;
	}
}
