package com.cydevia.synchronizer.model;

import com.cydevia.synchronizer.mapping.FieldType;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Describes what one side offers: its types, its common fields, the fields per type, and which
 * source field types each field type can accept.
 */
public interface IProxyMetadata {

    /**
     * @return collection of types
     */
    @NotNull Collection<Option> getTypes();

    /**
     * @return true if hierarchy supported
     */
    boolean isHierarchySupported();

    /**
     * @return collection of common fields
     */
    @NotNull Collection<FieldDefinition> getCommonFields();

    /**
     * @return map of field definitions
     */
    @NotNull
    Map<String, Collection<FieldDefinition>> getFieldDefinitions();

    /**
     *
     * @return map (key is IProxy type, value is supported IProxy types)
     */
    @NotNull Map<FieldType, Collection<FieldType>> getCompatibleFieldsFrom();
}
