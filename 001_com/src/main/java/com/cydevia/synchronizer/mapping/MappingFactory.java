/*
 * Turns a mapping configuration and the left and right proxies into an attribute mapper.
 * loadMapping first builds a default field mapping group. That group uses only the fields that
 * every type of each proxy defines. It wraps the group in a MultiTypeMapping and then adds one
 * group for each configured left/right type pair, built from that type's own fields. For each
 * configured field mapping, the left and right keys are looked up in per-side key maps. When both
 * are found, TranslatorRegistry supplies a translator for each direction, and they are combined
 * into a FieldMapping. Otherwise the missing keys are logged and the mapping is dropped. The
 * injected context is passed to every group and field mapping built here.
 */
package com.cydevia.synchronizer.mapping;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.configuration.FieldMappingGroupConfiguration;
import com.cydevia.synchronizer.configuration.IAttributeMapper;
import com.cydevia.synchronizer.configuration.MappingConfiguration;
import com.cydevia.synchronizer.internal.configuration.FieldMappingConfiguration;
import com.cydevia.synchronizer.internal.configuration.ValueMappingConfiguration;
import com.cydevia.synchronizer.internal.mapping.DefaultFieldMappingGroup;
import com.cydevia.synchronizer.internal.mapping.FieldMapping;
import com.cydevia.synchronizer.internal.mapping.FieldMappingGroup;
import com.cydevia.synchronizer.internal.mapping.MultiTypeMapping;
import com.cydevia.synchronizer.model.Direction;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.OptionFieldDefinition;
import com.cydevia.synchronizer.model.Side;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MappingFactory
{
    /**
     * Supplies the translator for each direction of a field mapping.
     */
    private TranslatorRegistry translatorRegistry;
    /**
     * Shared with every group and field mapping this factory builds; its logger reports unresolved
     * field keys.
     */
    private ISynchronizationContext context;

    @Inject
    public MappingFactory(TranslatorRegistry translatorRegistry, ISynchronizationContext context)
    {
        this.translatorRegistry = translatorRegistry;
        this.context = context;
    }

    /**
     * The default group has to exist before the MultiTypeMapping, because it is a constructor
     * argument. The type-specific groups are then added in the order the configuration lists them.
     */
    public IAttributeMapper loadMapping(MappingConfiguration configuration, IProxy left, IProxy right)
    {
        // No configured types are given, so loadCommonFields uses every type each proxy defines.
        DefaultFieldMappingGroup defaultMapping = loadDefaultMappingGroup(configuration.getDefaultMappingGroup(), configuration.getHierarchyDirection(), configuration.getPrimaryHierarchyDirection(), left, right);
        MultiTypeMapping mapping = new MultiTypeMapping(defaultMapping);
        for (FieldMappingGroupConfiguration fieldMappingGroupConfiguration : configuration.getFieldMappingGroups())
        {
            mapping.addTypeMapping(fieldMappingGroupConfiguration.getLeftType(), fieldMappingGroupConfiguration.getRightType(), loadFieldMappingGroup(fieldMappingGroupConfiguration, left, right));
        }
        return mapping;
    }
    
    /**
     * The default group draws on fields common to all types of each proxy, so a field mapping here
     * resolves only if both keys exist on every type with defined fields.
     */
    public DefaultFieldMappingGroup loadDefaultMappingGroup(FieldMappingGroupConfiguration configuration, Direction hierarchyDirection, Direction primaryHierarchy, IProxy left, IProxy right)
    {
        DefaultFieldMappingGroup defaultMapping = new DefaultFieldMappingGroup(context, hierarchyDirection, primaryHierarchy);
        addFieldMappings(defaultMapping, configuration.getFieldMappings(), loadCommonFields(left), loadCommonFields(right), left, right);
        return defaultMapping;
    }

    /**
     * A null field list from a proxy becomes an empty list. Every field mapping in such a group
     * then logs an error and is skipped, and no exception is thrown.
     */
    public @NotNull FieldMappingGroup loadFieldMappingGroup(@NotNull FieldMappingGroupConfiguration configuration, @NotNull IProxy left, @NotNull IProxy right)
    {
        FieldMappingGroup fieldMappingGroup = new FieldMappingGroup(context);
        Collection<FieldDefinition> rightDefinedFields = right.getDefinedFields(configuration.getRightType());
        Collection<FieldDefinition> leftDefinedFields = left.getDefinedFields(configuration.getLeftType());
        addFieldMappings(fieldMappingGroup, configuration.getFieldMappings(), leftDefinedFields == null ? Collections.EMPTY_LIST : leftDefinedFields, rightDefinedFields == null ? Collections.EMPTY_LIST : rightDefinedFields, left, right);
        return fieldMappingGroup;
    }
    
    /**
     * Builds a key-to-definition map for each side, then resolves each configured field mapping
     * against those maps. When two definitions share a key, the later one in the collection
     * replaces the earlier one. Mappings that fail to resolve come back as null and are not added.
     */
    private void addFieldMappings(@NotNull FieldMappingGroup fieldMappingGroup, @NotNull Collection<FieldMappingConfiguration> fieldMappings, @NotNull Collection<FieldDefinition> leftFieldDefinitions, @NotNull Collection<FieldDefinition> rightFieldDefinitions, IProxy left, IProxy right)
    {
        Map<String, FieldDefinition> definedFieldsLeftMap = new HashMap<String, FieldDefinition>(); 
        Map<String, FieldDefinition> definedFieldsRightMap = new HashMap<String, FieldDefinition>();
        loadDefinedFields(leftFieldDefinitions, definedFieldsLeftMap);
        loadDefinedFields(rightFieldDefinitions, definedFieldsRightMap);
        for (FieldMappingConfiguration fieldMappingConfiguration : fieldMappings)
        {
            FieldMapping fieldMapping = loadFieldMapping(context, left, right, definedFieldsLeftMap, definedFieldsRightMap, fieldMappingConfiguration);
            if (fieldMapping != null)
            {
                fieldMappingGroup.addFieldMapping(fieldMapping);
            }
        }
    }

    /**
     * Same as passing null configured types, which means every type the proxy defines.
     */
    public Collection<FieldDefinition> loadCommonFields(@NotNull IProxy proxy)
    {
        return loadCommonFields(proxy, null);
    }

    /**
     * Returns the intersection of the field lists of the given types. Types whose field list is
     * null are skipped rather than counted as empty. Example: type A has fields x, y, z and type B
     * has x, z, so the result is x, z. Option fields match by equalsIgnoreOptions, and the kept
     * instance comes from the first type that had fields. Other fields match by contains. With no
     * types, or all lists null, the result is an immutable empty list; otherwise it is a new
     * ArrayList.
     */
    public Collection<FieldDefinition> loadCommonFields(@NotNull IProxy proxy, @Nullable Collection<Option> configuredTypes)
    {
        // Null means no type with fields has been seen yet. This keeps "nothing seen" apart from
        // an intersection that really is empty.
        Collection<FieldDefinition> commonFields = null;
        Collection<Option> types;
        
        if (configuredTypes == null)
        {
            types = proxy.getDefinedTypes();
        }
        else
        {
            types = configuredTypes;
        }
        
        for (Option type : types)
        {
            Collection<FieldDefinition> definedFields = proxy.getDefinedFields(type.getId());
            if (definedFields != null)
            {
                if (commonFields == null)
                {
                    // Copying keeps the removals below from changing the proxy's own collection.
                    commonFields = new ArrayList<FieldDefinition>(definedFields);
                }
                else
                {
                    Iterator<FieldDefinition> iterator = commonFields.iterator();
                    while (iterator.hasNext())
                    {
                        FieldDefinition commonField = iterator.next();
                        // An option field survives if any field of this type equals it while
                        // ignoring its options, so option lists may differ between types.
                        if (commonField instanceof OptionFieldDefinition)
                        {
                            OptionFieldDefinition optionDefinition = (OptionFieldDefinition) commonField;
                            boolean found = false;
                            for (FieldDefinition definedField: definedFields)
                            {
                                if (optionDefinition.equalsIgnoreOptions(definedField))
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found)
                            {
                                // Removing through the iterator avoids a
                                // ConcurrentModificationException while commonFields is being
                                // walked.
                                iterator.remove();
                            }
                        }
                        else
                        {
                            if (!definedFields.contains(commonField))
                            {
                                iterator.remove();
                            }
                        }
                    }                 
                }
            }
        }
        
        if (commonFields == null)
        {
            commonFields = Collections.emptyList();
        }
        return commonFields;
    }

    /**
     * Returns null when either key has no definition on its side. Otherwise it returns a
     * FieldMapping whose two translators are built from the same value mappings.
     */
    private @Nullable FieldMapping loadFieldMapping(@NotNull ISynchronizationContext context, @NotNull IProxy leftProxy, @NotNull IProxy rightProxy, @NotNull Map<String, FieldDefinition> definedFieldsLeftMap, @NotNull Map<String, FieldDefinition> definedFieldsRightMap, @NotNull FieldMappingConfiguration fieldMappingConfiguration)
    {
        String leftKey = fieldMappingConfiguration.getLeft();        
        String rightKey = fieldMappingConfiguration.getRight();        
        FieldDefinition leftFieldDefinition = definedFieldsLeftMap.get(leftKey);
        FieldDefinition rightFieldDefinition = definedFieldsRightMap.get(rightKey);
        ILogger logger = context.getLogger();
        
        if (leftFieldDefinition != null && rightFieldDefinition != null)
        {
            // One shared list, kept in configuration order with left and right values as
            // configured, feeds both translators.
            Collection<ValueMapping> valueMappings = new LinkedList<ValueMapping>();
            
            for (ValueMappingConfiguration valueMappingConfiguration : fieldMappingConfiguration.getValueMappings())
            {
                valueMappings.add(new ValueMapping(valueMappingConfiguration.getLeft(), valueMappingConfiguration.getRight()));
            }
            
            Direction direction = fieldMappingConfiguration.getDirection();
            // The last argument is the registry's required flag. When the direction flows from the
            // left, a missing translator throws SynchronizationException. Otherwise the registry
            // returns null, and that null goes into the FieldMapping.
            ITranslator leftToRight = translatorRegistry.loadTranslator(Side.LEFT, leftFieldDefinition, rightFieldDefinition, valueMappings, leftProxy, rightProxy, direction.isFrom(Side.LEFT));
            // Mirrors the line above with every role swapped: the right definition and proxy are
            // the source, and the left ones are the target.
            ITranslator rightToLeft = translatorRegistry.loadTranslator(Side.RIGHT, rightFieldDefinition, leftFieldDefinition, valueMappings, rightProxy, leftProxy, direction.isFrom(Side.RIGHT));
            return new FieldMapping(leftFieldDefinition, rightFieldDefinition, direction, fieldMappingConfiguration.getPrimaryDirection(), context, leftToRight, rightToLeft);
        }
        else
        {
            // Two separate checks, so a mapping with both keys missing logs two errors.
            if (leftFieldDefinition == null)
            {
                logger.error("No definition found for field '" + leftKey + "' on left side of a field mapping.");
            }
            if (rightFieldDefinition == null)
            {
                logger.error("No definition found for field '" + rightKey + "' on right side of a field mapping.");
            }
            return null;
        }
    }

    /**
     * Used for both sides despite the parameter name; see addFieldMappings for how duplicate keys
     * are handled.
     */
    private void loadDefinedFields(Collection<FieldDefinition> definedFieldsLeft, Map<String, FieldDefinition> target)
    {
        for (FieldDefinition fieldDefinition : definedFieldsLeft)
        {
            target.put(fieldDefinition.getKey(), fieldDefinition);
        }
    }

}
