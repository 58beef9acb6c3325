/*
 * Builds a ReqIF document from a Cydevia mapping configuration, turning placeholder names in the
 * mappings into IDs of types, attributes, enumeration values and relation types made through an
 * IDocumentBuilder. The constructor reads the Cydevia type names and the per-type field
 * definitions from the proxy once. configureDocument then walks the non-import mapping groups and
 * their field mappings, and writes the resulting IDs back into the group, field and value mapping
 * objects. Only after that does it call builder.create to produce the stream. The specification ID
 * is set by the three-argument configureDocument and is used when relation types are looked up or
 * created.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.OptionFieldDefinition;
import com.cydevia.synchronizer.proxy.configuration.FieldMapping;
import com.cydevia.synchronizer.proxy.configuration.MappingConfiguration;
import com.cydevia.synchronizer.proxy.configuration.MappingGroup;
import com.cydevia.synchronizer.proxy.configuration.ValueMapping;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReqIfDocumentConfigurator {
    @NotNull
    private final IProxy cydeviaProxy;
    @NotNull
    private final IDocumentBuilder builder;

    /**
     * Stays null until the three-argument configureDocument runs; the one-argument overload keeps
     * whatever value it already had.
     */
    private String specificationId;

    /**
     * Maps a Cydevia type ID to its name; createOrUpdateType uses the name for a new ReqIF type.
     */
    @NotNull
    private final Map<String, String> typeNames;

    /**
     * Keyed by Cydevia type ID, then field key; every loaded type has an entry, even when it has
     * no fields.
     */
    @NotNull
    private final Map<String, Map<String, FieldDefinition>> fields;

    public ReqIfDocumentConfigurator(IDocumentBuilder builder, IProxy cydeviaProxy) {
        this.builder = builder;
        this.cydeviaProxy = cydeviaProxy;
        // loadFields iterates the keys of typeNames, so the types must be loaded first.
        typeNames = loadTypes();
        fields = loadFields(typeNames);
    }

    public InputStream configureDocument(@NotNull MappingConfiguration mappingConfiguration, @Nullable String specificationId, @NotNull String documentName) {
        // With no ID given, a new specification named after the document is created and its ID
        // kept.
        this.specificationId = specificationId == null ? builder.createSpecification(documentName) : specificationId;
        return configureDocument(mappingConfiguration);
    }

    @NotNull
    public InputStream configureDocument(@NotNull MappingConfiguration mappingConfiguration) {
        // The mapping objects are rewritten here, so once create returns they hold the ReqIF IDs
        // that the built document uses.
        configureBuilder(mappingConfiguration);
        return builder.create();
    }

    private void configureBuilder(MappingConfiguration mappingConfiguration) {
        // Both maps live for one configuration run; the attribute maps are keyed by ReqIF type ID.
        Map<String, IDocumentBuilder.ITypeBuilder> typeBuilderMap = new HashMap<>();
        Map<String, Map<String, String>> attributeIdMaps = new HashMap<>();

        for (MappingGroup mappingGroup : mappingConfiguration.getMappingGroups()) {
            // Groups with IMPORT direction leave the builder and their mappings untouched; every
            // other direction is processed.
            if (mappingGroup.getDirection() == MappingGroup.Direction.IMPORT) {
                continue;
            }
            processMappingGroup(mappingGroup, typeBuilderMap, attributeIdMaps);
        }
    }

    private void processMappingGroup(@NotNull MappingGroup mappingGroup, @NotNull Map<String, IDocumentBuilder.ITypeBuilder> typeMap,
                                     @NotNull Map<String, Map<String, String>> attributeIdMaps) {
        IDocumentBuilder.ITypeBuilder typeBuilder = loadTypeBuilder(mappingGroup, typeMap);
        // loadTypeBuilder has already replaced a CREATE-TYPE-FOR- placeholder with the created
        // type's ID, so groups sharing a created type also share this attribute map.
        Map<String, String> attributeIdMap = loadAttributeIdMap(mappingGroup, attributeIdMaps);

        for (FieldMapping fieldMapping : mappingGroup.getFieldMappings()) {
            // Field mappings with no Cydevia field are skipped.
            if (fieldMapping.getCydeviaField() != null) {
                processFieldMapping(fieldMapping, mappingGroup, typeBuilder, attributeIdMap);
            }
        }

    }

    private void processFieldMapping(@NotNull FieldMapping fieldMapping, @NotNull MappingGroup mappingGroup, @NotNull IDocumentBuilder.ITypeBuilder typeBuilder, @NotNull Map<String, String> attributeIdMap) {
        // Expects the group's Cydevia type and field to be among the defined ones; otherwise a
        // lookup here or the type check below fails.
        FieldDefinition fieldDefinition = fields.get(mappingGroup.getCydeviaType()).get(fieldMapping.getCydeviaField());
        String reqIfAttribute = fieldMapping.getReqIfAttribute();
        if (reqIfAttribute.startsWith("CREATE-ATTRIBUTE-FOR-")) {
            // For example, "CREATE-ATTRIBUTE-FOR-priority" gives "priority", whose field label
            // names the new attribute; without a definition the raw key is used.
            String attributeToCreate = reqIfAttribute.substring("CREATE-ATTRIBUTE-FOR-".length());
            FieldDefinition fieldDefinitionForName = (fields.get(mappingGroup.getCydeviaType()).get(attributeToCreate));
            // A second mapping for the same field key in the same ReqIF type finds this ID and
            // reuses the attribute instead of adding another.
            String fieldId = attributeIdMap.get(attributeToCreate);
            if ("option".equals(fieldDefinition.getType())) {
                if (fieldId == null) {
                    fieldId = addEnumerationAttribute(typeBuilder, fieldDefinitionForName == null ? attributeToCreate : fieldDefinitionForName.getLabel(), fieldMapping, fieldDefinition);
                    attributeIdMap.put(attributeToCreate, fieldId);
                } else {
                    // The attribute already exists, so only new option values are added to its
                    // enumeration.
                    IDocumentBuilder.IEnumerationAttributeBuilder enumBuilder = typeBuilder.getEnumerationAttribute(fieldId);
                    fieldMapping.setReqIfAttribute(fieldId);
                    updateValueMappings(fieldMapping, (OptionFieldDefinition) fieldDefinition, enumBuilder);
                }
            } else {
                if (fieldId == null) {
                    fieldId = typeBuilder.addAttribute(fieldDefinitionForName == null ? attributeToCreate : fieldDefinitionForName.getLabel(), fieldDefinition.getType());
                    attributeIdMap.put(attributeToCreate, fieldId);
                }
            }
            // In both branches the placeholder is replaced by the real attribute ID.
            fieldMapping.setReqIfAttribute(fieldId);
        } else if (reqIfAttribute.equals("relations")) {
            // A null enumeration builder makes updateValueMappings treat option values as relation
            // types of the specification.
            updateValueMappings(fieldMapping, (OptionFieldDefinition) fieldDefinition, null);
        } else {
            // Any other name is taken as a default attribute; for option fields its enumeration
            // also receives the mapped values.
            typeBuilder.addDefaultAttribute(reqIfAttribute);
            if ("option".equals(fieldDefinition.getType())) {
                IDocumentBuilder.IEnumerationAttributeBuilder enumBuilder = typeBuilder.getEnumerationAttribute(reqIfAttribute);
                updateValueMappings(fieldMapping, (OptionFieldDefinition) fieldDefinition, enumBuilder);
            }
        }
    }

    private Map<String, String> loadAttributeIdMap(MappingGroup mappingGroup, Map<String, Map<String, String>> attributeIdMaps) {
        Map<String, String> attributeIdMap = attributeIdMaps.get(mappingGroup.getReqIfType());
        if (attributeIdMap == null) {
            attributeIdMap = new HashMap<>();
            attributeIdMaps.put(mappingGroup.getReqIfType(), attributeIdMap);
        }
        return attributeIdMap;
    }

    @NotNull
    private IDocumentBuilder.ITypeBuilder loadTypeBuilder(@NotNull MappingGroup mappingGroup, @NotNull Map<String, IDocumentBuilder.ITypeBuilder> typeMap) {
        IDocumentBuilder.ITypeBuilder typeBuilder;
        // The prefix marks a type to be created from the Cydevia type named after it.
        if (mappingGroup.getReqIfType().startsWith("CREATE-TYPE-FOR-")) {
            typeBuilder = createOrUpdateType(mappingGroup, typeNames, typeMap);
        } else {
            typeBuilder = builder.getType(mappingGroup.getReqIfType());
        }

        // Raised when getType or createType yields null for the group's type.
        if (typeBuilder == null) {
            throw new SynchronizationException("Missing type " + mappingGroup.getReqIfType());
        }
        return typeBuilder;
    }

    @NotNull
    private Map<String, String> loadTypes() {
        Map<String, String> types = new HashMap<>();
        for (Option type : cydeviaProxy.getDefinedTypes()) {
            // If two types share an ID, the later one overwrites the earlier.
            types.put(type.getId(), type.getName());
        }
        return types;
    }

    @NotNull
    private Map<String, Map<String, FieldDefinition>> loadFields(@NotNull Map<String, String> types) {
        Map<String, Map<String, FieldDefinition>> fields = new HashMap<>();
        for (String type : types.keySet()) {
            Map<String, FieldDefinition> fieldsByType = new HashMap<>();
            fields.put(type, fieldsByType);

            Collection<FieldDefinition> definedFields = cydeviaProxy.getDefinedFields(type);
            // A null result leaves the empty map already stored for this type.
            if (definedFields != null) {
                for (FieldDefinition fieldDefinition : definedFields) {
                    fieldsByType.put(fieldDefinition.getKey(), fieldDefinition);
                }
            }
        }
        return fields;
    }

    private String addEnumerationAttribute(IDocumentBuilder.ITypeBuilder typeBuilder, String label, FieldMapping fieldMapping, FieldDefinition fieldDefinition) {
        // The label names the attribute; the second argument is a localized text built from the
        // field label, and multi-valued fields stay multi-valued.
        IDocumentBuilder.IEnumerationAttributeBuilder enumerationBuilder = typeBuilder.addEnumerationAttribute(label,
                Localization.getString("reqif.enumerationLabel", new String[] { fieldDefinition.getLabel() }),
                fieldDefinition.isMultiValued());
        // The cast requires an option field; the caller only reaches here for type "option".
        updateValueMappings(fieldMapping, (OptionFieldDefinition) fieldDefinition, enumerationBuilder);
        return enumerationBuilder.getId();
    }

    private void updateValueMappings(@NotNull FieldMapping fieldMapping, @NotNull OptionFieldDefinition fieldDefinition, @Nullable IDocumentBuilder.IEnumerationAttributeBuilder enumerationBuilder) {
        Map<String, String> options = new HashMap<>();

        // Option ID to option name, used both as enumeration value text and as relation type name.
        Collection<Option> availableOptions = fieldDefinition.getAvailableOptions();
        for (Option option : availableOptions) {
            options.put(option.getId(), option.getName());
        }

        Collection<ValueMapping> valueMappings = fieldMapping.getValueMappings();
        // Deduplicates within this field mapping only: two value mappings of
        // "CREATE-VALUE-FOR-high" both receive the one ID made for "high".
        Map<String, String> existingOptions = new HashMap<>();
        for (ValueMapping valueMapping : valueMappings) {
            if (valueMapping.getReqIfValue() != null && valueMapping.getReqIfValue().startsWith("CREATE-VALUE-FOR-")) {
                String cydeviaId = valueMapping.getReqIfValue().substring("CREATE-VALUE-FOR-".length());
                String id = existingOptions.get(cydeviaId);
                String cydeviaOption = options.get(cydeviaId);
                // When the suffix is not an available option ID, id stays null and that null is
                // written to the value mapping.
                if (id == null && cydeviaOption != null) {
                    if (enumerationBuilder == null) {
                        // A relation type with this name in the specification is reused before a
                        // new one is created.
                        id = builder.getRelationTypeByName(cydeviaOption, specificationId);
                        if (id == null) {
                            id = builder.createRelationType(cydeviaOption, specificationId);
                        }
                    } else {
                        id = enumerationBuilder.addValue(cydeviaOption);
                    }
                    existingOptions.put(cydeviaId, id);
                }
                // Values that are null or lack the prefix are left as they are.
                valueMapping.setReqIfValue(id);
            }
        }
    }

    private IDocumentBuilder.ITypeBuilder createOrUpdateType(@NotNull MappingGroup mappingGroup, @NotNull Map<String, String> types, @NotNull Map<String, IDocumentBuilder.ITypeBuilder> typeMap) {
        // "CREATE-TYPE-FOR-req" yields the Cydevia type ID "req", whose name comes from the type
        // map.
        String cydeviaType = mappingGroup.getReqIfType().substring("CREATE-TYPE-FOR-".length());
        // Several groups naming the same Cydevia type share one created ReqIF type during a run.
        IDocumentBuilder.ITypeBuilder typeBuilder = typeMap.get(cydeviaType);
        if (typeBuilder == null) {
            typeBuilder = builder.createType(types.get(cydeviaType));
            typeMap.put(cydeviaType, typeBuilder);
        }
        // The group now carries the real ReqIF type ID, which keys its attribute map.
        mappingGroup.setReqIfType(typeBuilder.getId());
        return typeBuilder;
    }

    /**
     * Null until a specification has been given or created by the three-argument
     * configureDocument.
     */
    public String getSpecificationId() {
        return specificationId;
    }
}
