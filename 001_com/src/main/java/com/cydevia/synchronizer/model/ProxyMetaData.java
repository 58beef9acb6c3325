/*
 * Stores a proxy's types, hierarchy flag, common fields, field definitions by key and type
 * compatibility, as IProxyMetadata requires. The constructor keeps the given references with no
 * copying or null checks. Each getter returns its reference unchanged, so the getters' @NotNull
 * promises depend on what callers pass in.
 */
package com.cydevia.synchronizer.model;

import com.cydevia.synchronizer.mapping.FieldType;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ProxyMetaData implements IProxyMetadata {

    private final Collection<Option> types;

    private final boolean isHierarchySupported;

    private final Collection<FieldDefinition> commonFields;

    private final Map<String, Collection<FieldDefinition>> fieldDefinitions;

    /**
     * Maps each FieldType to the field types listed as compatible with it.
     */
    private final Map<FieldType, Collection<FieldType>> compatibleFieldsFrom;

    public ProxyMetaData(Collection<Option> types, boolean isHierarchySupported, Collection<FieldDefinition> commonFields, Map<String, Collection<FieldDefinition>> fieldDefinitions,
            Map<FieldType, Collection<FieldType>> compatibleFieldsFrom) {
        this.types = types;
        this.isHierarchySupported = isHierarchySupported;
        this.commonFields = commonFields;
        this.fieldDefinitions = fieldDefinitions;
        this.compatibleFieldsFrom = compatibleFieldsFrom;
    }

    @Override
    @NotNull
    public Collection<Option> getTypes() {
        return types;
    }

    @Override
    public boolean isHierarchySupported() {
        return isHierarchySupported;
    }

    @Override
    @NotNull
    public Collection<FieldDefinition> getCommonFields() {
        return commonFields;
    }

    @Override
    @NotNull
    public Map<String, Collection<FieldDefinition>> getFieldDefinitions() {
        return fieldDefinitions;
    }

    @Override
    @NotNull
    public Map<FieldType, Collection<FieldType>> getCompatibleFieldsFrom() {
        return compatibleFieldsFrom;
    }
}
