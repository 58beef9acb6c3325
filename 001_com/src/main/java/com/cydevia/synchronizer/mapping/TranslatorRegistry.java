/*
 * Indexes translator factories by source and target field type, where each type is a name plus a
 * multi-valued flag, and creates translators for field pairs. The constructor expands the injected
 * registrations in a fixed order. First it adds entries implied by compatible type pairs. Then it
 * adds chained factories round by round until a round adds nothing. Finally it builds an index
 * from each source type to the target types it can reach. loadTranslator then needs only an exact
 * key lookup, because every derived key was added up front.
 */
package com.cydevia.synchronizer.mapping;

import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.spi.translators.ChainedTranslatorFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class TranslatorRegistry
{
    /**
     * Injected registrations plus the compatible and chained entries added during construction.
     */
    private final Map<Key, ITranslatorFactory> translators;
    /**
     * Source type to the target types of all keys, filled only after every expansion step.
     */
    private final Map<FieldType, Collection<FieldType>> compatibleFieldsFromMap;
    private final ISynchronizationContext context;

    /**
     * Identifies a registration by source and target type name and their multi-valued flags.
     * equals and hashCode cover all four fields, so it works as a HashMap key. A null type name is
     * equal only to another null.
     */
    public static class Key
    {
        private String typeFrom;
        private String typeTo;
        private boolean fromMulti;
        private boolean toMulti;

        public Key(String typeFrom, String typeTo, boolean fromMulti, boolean toMulti)
        {
            this.typeFrom = typeFrom;
            this.typeTo = typeTo;
            this.fromMulti = fromMulti;
            this.toMulti = toMulti;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
            result = prime * result
                    + (fromMulti ? 1231 : 1237);
            result = prime * result
                    + (toMulti ? 1231 : 1237);
            result = prime * result
                    + ((typeFrom == null) ? 0 : typeFrom.hashCode());
            result = prime * result
                    + ((typeTo == null) ? 0 : typeTo.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Key other = (Key) obj;
            if (fromMulti != other.fromMulti)
                return false;
            if (toMulti != other.toMulti)
                return false;
            if (typeFrom == null)
            {
                if (other.typeFrom != null)
                    return false;
            }
            else if (!typeFrom.equals(other.typeFrom))
                return false;
            if (typeTo == null)
            {
                if (other.typeTo != null)
                    return false;
            }
            else if (!typeTo.equals(other.typeTo))
                return false;
            return true;
        }

        @Override
        public String toString()
        {
            return "Key [typeFrom=" + typeFrom + ", typeTo=" + typeTo + ", fromMulti=" + fromMulti + ", toMulti=" + toMulti + "]";
        }
    }

    /**
     * An ordered pair in equals and hashCode, but loadCompatibleTranslators adds it in both
     * directions. (A, B) and (B, A) are therefore distinct set members with the same effect.
     */
    public static class CompatibleType
    {
        private final FieldType typeA;
        private final FieldType typeB;

        public CompatibleType(FieldType typeA, FieldType typeB)
        {
            this.typeA = typeA;
            this.typeB = typeB;
        }

        public FieldType getTypeA()
        {
            return typeA;
        }

        public FieldType getTypeB()
        {
            return typeB;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((typeA == null) ? 0 : typeA.hashCode());
            result = prime * result + ((typeB == null) ? 0 : typeB.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CompatibleType other = (CompatibleType) obj;
            if (typeA == null)
            {
                if (other.typeA != null)
                    return false;
            }
            else if (!typeA.equals(other.typeA))
                return false;
            if (typeB == null)
            {
                if (other.typeB != null)
                    return false;
            }
            else if (!typeB.equals(other.typeB))
                return false;
            return true;
        }
    }

    /**
     * The order matters. Compatible entries come first so chaining can use them as legs. The
     * compatible-fields map is created and filled last so it reflects every key. It must be
     * assigned before loadCompatibleFields, which writes into it.
     */
    @Inject
    public TranslatorRegistry(Map<Key, ITranslatorFactory> translators, Set<CompatibleType> compatibleTypes, ISynchronizationContext context)
    {
        // Copying keeps the additions below out of the injected map.
        this.translators = new HashMap<Key, ITranslatorFactory>(translators);
        this.context = context;
        loadCompatibleTranslators(compatibleTypes);
        loadChainedTranslators();
        this.compatibleFieldsFromMap = new HashMap<FieldType, Collection<FieldType>>();
        loadCompatibleFields();
    }

    /**
     * Runs two passes. The first reuses each factory for every type compatible with its source.
     * The second, over the enlarged map, reuses it for every type compatible with its target.
     * Example: with A→B registered, A~A' and B~B', pass one adds A'→B, and pass two adds A→B' and
     * A'→B'. Existing keys are never overwritten. Compatibility is not transitive: A~B and B~C do
     * not make an A source usable as C.
     */
    private void loadCompatibleTranslators(Set<CompatibleType> compatibleTypes)
    {
        Map<FieldType, Collection<FieldType>> compatibleTypesMap = new HashMap<FieldType, Collection<FieldType>>();
        for (CompatibleType compatibleType : compatibleTypes)
        {
            FieldType typeA = compatibleType.getTypeA();
            FieldType typeB = compatibleType.getTypeB();

            // Stored both ways, so each pair is symmetric in the lookups below.
            addToCollectionMap(compatibleTypesMap, typeA, typeB);
            addToCollectionMap(compatibleTypesMap, typeB, typeA);
        }
        context.getLogger().debug("Adding compatible translators (from types).");
        Map<Key, ITranslatorFactory> compatibleTranslators = new HashMap<Key, ITranslatorFactory>();
        for (Map.Entry<Key, ITranslatorFactory> entry : translators.entrySet())
        {
            FieldType fromType = fromType(entry.getKey());
            FieldType toType = toType(entry.getKey());
            ITranslatorFactory translatorFactory = entry.getValue();

            Collection<FieldType> compatibleTypesFrom = compatibleTypesMap.get(fromType);
            if (compatibleTypesFrom != null)
            {
                for (FieldType compatibleType : compatibleTypesFrom)
                {
                    // Swaps in the compatible source and keeps the original target type and its
                    // multi flag.
                    Key key = new Key(compatibleType.getTypeName(), toType.getTypeName(), compatibleType.isMulti(), toType.isMulti());
                    if (!translators.containsKey(key))
                    {
                        // New keys are collected separately and merged after the loop, because
                        // putting into translators while iterating its entry set would fail.
                        compatibleTranslators.put(key, translatorFactory);
                        context.getLogger().debug("Adding compatible translator " + compatibleType + " > " + toType);
                    }
                }
            }
        }
        translators.putAll(compatibleTranslators);

        // Reused as the collector for the target-side pass.
        compatibleTranslators.clear();

        context.getLogger().debug("Adding compatible translators (to types).");
        for (Map.Entry<Key, ITranslatorFactory> entry : translators.entrySet())
        {
            FieldType fromType = fromType(entry.getKey());
            FieldType toType = toType(entry.getKey());
            ITranslatorFactory translatorFactory = entry.getValue();

            Collection<FieldType> compatibleTypesTo = compatibleTypesMap.get(toType);
            if (compatibleTypesTo != null)
            {
                for (FieldType compatibleType : compatibleTypesTo)
                {
                    Key key = new Key(fromType.getTypeName(), compatibleType.getTypeName(), fromType.isMulti(), compatibleType.isMulti());
                    if (!translators.containsKey(key))
                    {
                        compatibleTranslators.put(key, translatorFactory);
                        context.getLogger().debug("Adding compatible translator " + fromType + " > " + compatibleType);
                    }
                }
            }
        }
        translators.putAll(compatibleTranslators);
    }

    /**
     * Indexes each key with a single-valued source under that source type; these keys can serve as
     * second legs of a chain. The index is built once, so second legs are always keys that existed
     * before chaining. Chained keys do go into translators, so a later round can extend them, for
     * example A→C from round one plus C→D. The loop ends because a round adds only absent keys
     * built from existing type names.
     */
    private void loadChainedTranslators()
    {
        Map<FieldType, Collection<Key>> translatorsFrom = new HashMap<FieldType, Collection<Key>>();
        for (Map.Entry<Key, ITranslatorFactory> entry : translators.entrySet())
        {
            Key registrationKey = entry.getKey();

            FieldType fromType = fromType(registrationKey);

            if (!fromType.isMulti())
            {
                addToCollectionMap(translatorsFrom, fromType, registrationKey);
            }
        }
        Map<Key, ITranslatorFactory> chainedFactories = loadChainedFactories(translatorsFrom);
        while (!chainedFactories.isEmpty())
        {
            translators.putAll(chainedFactories);
            chainedFactories = loadChainedFactories(translatorsFrom);
        }
    }

    /**
     * Each key adds its target under its source. Keys are unique, so each source-target pair
     * appears once.
     */
    private void loadCompatibleFields()
    {
        for (Key registrationKey : translators.keySet())
        {
            FieldType fromType = fromType(registrationKey);
            FieldType toType = toType(registrationKey);
            Collection<FieldType> compatibleFields = compatibleFieldsFromMap.get(fromType);
            if (compatibleFields == null)
            {
                compatibleFields = new LinkedList<FieldType>();
                compatibleFieldsFromMap.put(fromType, compatibleFields);
            }
            compatibleFields.add(toType);
        }
    }

    /**
     * Joins each key that has a single-valued target with every indexed key starting at that
     * target. Example: A→B plus B→C gives a candidate A→C. The candidate is kept only if A→C is
     * not yet registered and C→B is registered. The factory receives both legs, the reverse of the
     * second leg and the intermediate type.
     */
    private Map<Key, ITranslatorFactory> loadChainedFactories(Map<FieldType, Collection<Key>> translatorsFrom)
    {
        context.getLogger().debug("Expanding translator chains.");
        Map<Key, ITranslatorFactory> chainedFactories = new HashMap<Key, ITranslatorFactory>();
        for (Map.Entry<Key, ITranslatorFactory> entry : translators.entrySet())
        {
            Key registrationKey = entry.getKey();
            ITranslatorFactory factory = entry.getValue();
            FieldType toType = toType(registrationKey);

            if (toType.isMulti())
            {
                // Chaining to a multi-valued type is not allowed
                continue;
            }

            Collection<Key> nextTranslators = translatorsFrom.get(toType);
            if (nextTranslators != null)
            {
                for (Key next : nextTranslators)
                {
                    Key chained = new Key(registrationKey.typeFrom, next.typeTo, registrationKey.fromMulti, next.toMulti);
                    // Skipping existing keys lets direct and earlier entries take precedence, and
                    // it lets the round loop reach an empty round.
                    if (!translators.containsKey(chained))
                    {
                        ITranslatorFactory nextTranslatorFactory = translators.get(next);
                        Key reverse = new Key(next.typeTo, next.typeFrom, next.toMulti, next.fromMulti);
                        ITranslatorFactory reverseTranslatorFactory = translators.get(reverse);
                        if (reverseTranslatorFactory != null)
                        {
                            context.getLogger().debug("Adding chained translator factory from " + fromType(registrationKey) + " > " + toType + " > " + toType(next));
                            ChainedTranslatorFactory chainedTranslatorFactory = new ChainedTranslatorFactory<Object>(factory, nextTranslatorFactory, reverseTranslatorFactory, toType);
                            chainedFactories.put(chained, chainedTranslatorFactory);
                        }
                    }
                }
            }
        }
        return chainedFactories;
    }

    /**
     * Builds a new FieldType on every call, so map lookups with it depend on FieldType equality,
     * not identity.
     */
    private FieldType toType(Key registrationKey)
    {
        return new FieldType(registrationKey.typeTo, registrationKey.toMulti);
    }

    private FieldType fromType(Key registrationKey)
    {
        return new FieldType(registrationKey.typeFrom, registrationKey.fromMulti);
    }

    /**
     * Uses a HashSet, so adding the same value twice under one key keeps a single copy.
     */
    private <K, V> void addToCollectionMap(final Map<K, Collection<V>> translatorsFrom, K key, V value)
    {
        Collection<V> collection = translatorsFrom.get(key);
        if (collection == null)
        {
            collection = new HashSet<V>();
            translatorsFrom.put(key, collection);
        }
        collection.add(value);
    }

    /**
     * Required form: a missing translator throws instead of returning null.
     */
    public ITranslator loadTranslator(Side fromSide, FieldDefinition sourceDefinition, FieldDefinition targetDefinition, Collection<ValueMapping> valueMappings, IProxy fromProxy, IProxy toProxy)
    {
        return loadTranslator(fromSide, sourceDefinition, targetDefinition, valueMappings, fromProxy, toProxy, true);
    }

    /**
     * Looks up the exact key built from both definitions' types and multi-valued flags, with no
     * fallback search. Compatible and chained routes count only because construction already
     * registered them. The factory then builds a fresh translator for this pair and side.
     */
    public ITranslator loadTranslator(Side fromSide, FieldDefinition sourceDefinition, FieldDefinition targetDefinition, Collection<ValueMapping> valueMappings, IProxy fromProxy, IProxy toProxy, boolean required)
    {
        ITranslatorFactory factory = translators.get(new Key(sourceDefinition.getType(), targetDefinition.getType(), sourceDefinition.isMultiValued(), targetDefinition.isMultiValued()));
        if (factory == null)
        {
            if (required)
            {
                throw new SynchronizationException("No translator from " + sourceDefinition + " to " + targetDefinition);
            }
            else
            {
                return null;
            }
        }
        return factory.createTranslator(sourceDefinition, targetDefinition, fromSide, valueMappings, fromProxy, toProxy);
    }

    /**
     * Returns null for a type that is the source of no key. Otherwise it returns the registry's
     * own list, not a copy.
     */
    public Collection<FieldType> getCompatibleFieldsFrom(FieldType fieldType)
    {
        return compatibleFieldsFromMap.get(fieldType);
    }
}
