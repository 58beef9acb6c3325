/*
 * Wraps a default field mapping group and layers extra groups over it, each chosen by a pair of
 * left and right item types. Each map call first runs the default mapping, works out the type pair
 * from its output and the input items, and, when a group is registered for that pair, runs it on
 * the same inputs and copies its values over the default result. Required fields are the union of
 * all groups, while hierarchy handling comes from the default group alone.
 */
package com.cydevia.synchronizer.internal.mapping;

import com.cydevia.synchronizer.configuration.IAttributeMapper;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.model.TransferItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Used to add per-type mappings to the default mapping (multiplexes according
 * to the left/right type pair).
 */
public class MultiTypeMapping implements IAttributeMapper {
    private final DefaultFieldMappingGroup defaultMapping;

    /**
     * Lookup key for typeMappings; either type may be null, and keys match only when both types
     * are equal.
     */
    private class TypeKey {
        private final String leftType;

        private final String rightType;

        public TypeKey(String leftType, String rightType) {
            super();
            this.leftType = leftType;
            this.rightType = rightType;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Mixing in the enclosing instance, here and in equals, means keys built by one
            // MultiTypeMapping never match keys of another.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((leftType == null) ? 0 : leftType.hashCode());
            result = prime * result + ((rightType == null) ? 0 : rightType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            TypeKey other = (TypeKey) obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (leftType == null) {
                if (other.leftType != null) {
                    return false;
                }
            } else if (!leftType.equals(other.leftType)) {
                return false;
            }
            if (rightType == null) {
                if (other.rightType != null) {
                    return false;
                }
            } else if (!rightType.equals(other.rightType)) {
                return false;
            }
            return true;
        }

        private MultiTypeMapping getOuterType() {
            return MultiTypeMapping.this;
        }

    }

    private final Map<TypeKey, FieldMappingGroup> typeMappings =
            new HashMap<MultiTypeMapping.TypeKey, FieldMappingGroup>();

    public MultiTypeMapping(DefaultFieldMappingGroup defaultMapping) {
        this.defaultMapping = defaultMapping;
    }

    @Override
    public Collection<String> getRequiredFields(Side fromSide) {
        // A set, so a field named by several groups appears once; it holds the default group's
        // fields plus those of every registered group, whatever the item types.
        Collection<String> requiredFields = new HashSet<String>();
        requiredFields.addAll(defaultMapping.getRequiredFields(fromSide));

        for (FieldMappingGroup typeSpecificMapping : typeMappings.values()) {
            requiredFields.addAll(typeSpecificMapping.getRequiredFields(fromSide));
        }

        return requiredFields;
    }

    /**
     * 
     * @param leftType
     *            the type on the left side for which the mapping should be applied.
     * @param rightType
     *            the type on the right side for which the mapping should be applied.
     */
    public void addTypeMapping(String leftType, String rightType, FieldMappingGroup typeSpecificMapping) {
        // Registering the same pair again replaces the earlier group.
        TypeKey condition = new TypeKey(leftType, rightType);
        typeMappings.put(condition, typeSpecificMapping);
    }

    @Override
    public BidirectionalResult map(TransferItem leftItem, Map<String, Object> leftBaseline,
            TransferItem rightItem, Map<String, Object> rightBaseline) {

        // This default result is the object returned; type-specific values are merged into it
        // below.
        BidirectionalResult defaultResult = defaultMapping.map(leftItem, leftBaseline, rightItem,
                rightBaseline);

        // type specific
        String typeLeft = loadType(leftItem, defaultResult.getMappedRight());
        // typeLeft takes the type of the default result's mapped right item and typeRight that of
        // its mapped left item, each falling back to its own input item's type when that is null.
        String typeRight = loadType(rightItem, defaultResult.getMappedLeft());

        // An unregistered pair, including one with a null type where no null key was added, leaves
        // the default result unchanged.
        FieldMappingGroup typeSpecific = typeMappings.get(new TypeKey(typeLeft, typeRight));
        if (typeSpecific != null) {
            BidirectionalResult typeSpecificResult =
                    typeSpecific.map(leftItem, leftBaseline, rightItem, rightBaseline);

            // putAll overwrites: if the default maps status to Open and the type group maps status
            // to New, the result holds New, while keys only the default set are kept.
            defaultResult.getMappedLeft().getValues().putAll(typeSpecificResult.getMappedLeft().getValues());
            defaultResult.getMappedRight().getValues().putAll(typeSpecificResult.getMappedRight().getValues());
            defaultResult.getLeftSourceBaseline().getValues().putAll(typeSpecificResult.getLeftSourceBaseline().getValues());
            defaultResult.getRightSourceBaseline().getValues().putAll(typeSpecificResult.getRightSourceBaseline().getValues());

        }
        return defaultResult;
    }

    /**
     * Returns mapped's type, or current's type when mapped has none.
     */
    private String loadType(TransferItem current, TransferItem mapped) {
        String mappedType = mapped.getType();
        return mappedType == null ? current.getType() : mappedType;
    }

    @Override
    public UnidirectionalResult map(TransferItem sourceItem, Side fromSide) {

        UnidirectionalResult defaultResult = defaultMapping.map(sourceItem, fromSide);

        // type specific
        String typeLeft =
                fromSide == Side.LEFT ? sourceItem.getType() : defaultResult.getMapped().getType();
        // For a LEFT source the source item gives the left type and the mapped item the right
        // type; any other side swaps them, so the key always reads left then right.
        String typeRight =
                fromSide == Side.LEFT ? defaultResult.getMapped().getType() : sourceItem.getType();

        FieldMappingGroup typeSpecific = typeMappings.get(new TypeKey(typeLeft, typeRight));
        // The type group maps the original source item, not the default output, and its mapped and
        // baseline values overwrite the default ones on shared keys.
        if (typeSpecific != null) {
            UnidirectionalResult typeSpecificResult = typeSpecific.map(sourceItem, fromSide);

            defaultResult.getMapped().getValues().putAll(typeSpecificResult.getMapped().getValues());
            defaultResult.getSourceBaseline().getValues().putAll(typeSpecificResult.getSourceBaseline().getValues());
        }

        return defaultResult;
    }

    @Override
    public HierarchyProcessor loadHierarchyProcessor(Collection<TransferItem> leftSourceItems,
            Collection<TransferItem> rightSourceItems, boolean isPartial) {
        return defaultMapping.loadHierarchyProcessor(leftSourceItems, rightSourceItems, isPartial);
    }

}
