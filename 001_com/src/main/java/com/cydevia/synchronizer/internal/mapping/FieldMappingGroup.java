/*
 * Collects the field mappings of one item type and runs them together. addFieldMapping also
 * records, per side, the keys that mappings read from that side. A one-way map runs every mapping
 * whose direction is from the given side into a fresh result item, gathers per-field source
 * baselines, and then drops empty collection updates. The two-way map runs the left and right
 * passes independently over the same items, then gives each mapped item the id read from the other
 * pass's mapped item.
 */
package com.cydevia.synchronizer.internal.mapping;

import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.configuration.IAttributeMapper;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.model.TransferItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class FieldMappingGroup
{
    /**
     * Insertion order is kept and mappings run in that order. This matters because a multi-value
     * mapping merges into results left by earlier mappings with the same target key.
     */
    private final Collection<FieldMapping> fieldMappings = new LinkedList<FieldMapping>();
    private final Collection<String> sourceLeft = new HashSet<String>();
    private final Collection<String> sourceRight = new HashSet<String>();
    protected final ISynchronizationContext context;

    public FieldMappingGroup(ISynchronizationContext context)
    {
        this.context = context;
    }

    public void addFieldMapping(FieldMapping fieldMapping)
    {
        fieldMappings.add(fieldMapping);
        // A bidirectional mapping is recorded for both sides. The sets drop duplicate keys that
        // come from several mappings.
        if (fieldMapping.getDirection().isFrom(Side.LEFT))
            sourceLeft.add(fieldMapping.getLeft());
        if (fieldMapping.getDirection().isFrom(Side.RIGHT))
            sourceRight.add(fieldMapping.getRight());
    }

    public Collection<String> getRequiredFields(Side side)
    {
        // Returns fields used in synchronization from or to the given side
        final Collection<String> result = new HashSet<String>();
        // Unlike getSourceFields, this includes fields that are only written to the side. It
        // always uses that side's own definition key.
        for (FieldMapping fieldMapping : fieldMappings)
            if (fieldMapping.getDirection().isFrom(side) ||
                    fieldMapping.getDirection().isTo(side))
                result.add((side == Side.LEFT) ? fieldMapping.getLeft() : fieldMapping.getRight());
        return result;
    }

    public Collection<String> getSourceFields(Side side)
    {
        // Returns the internal sets themselves, so later addFieldMapping calls show up in a
        // collection obtained earlier.
        return side == Side.LEFT ? sourceLeft : sourceRight;
    }

    public IAttributeMapper.UnidirectionalResult map(TransferItem sourceItem, Side fromSide)
    {
        // With no target item and no baselines, each context reads null for the target and both
        // baselines.
        return map(sourceItem, null, null, null, fromSide);
    }
    
    public IAttributeMapper.BidirectionalResult map(
            TransferItem leftItem, Map<String, Object> leftBaseline,
            TransferItem rightItem, Map<String, Object> rightBaseline)
    {
        final IAttributeMapper.UnidirectionalResult leftResult = map(leftItem, leftBaseline, rightItem, rightBaseline, Side.LEFT);

        final IAttributeMapper.UnidirectionalResult rightResult = map(rightItem, rightBaseline, leftItem, leftBaseline, Side.RIGHT);

        // Fill the complementary IDs
        final String rightId = leftResult.getMapped().getKey().id;
        final String leftId = rightResult.getMapped().getKey().id;
        leftResult.getMapped().setId(leftId);
        rightResult.getMapped().setId(rightId);
        return new BidirectionalResultImpl(leftResult, rightResult);
    }

    Collection<FieldMapping> getFieldMappings()
    {
        return fieldMappings;
    }

    public IAttributeMapper.UnidirectionalResult map(TransferItem sourceItem, Map<String, Object> sourceBaseline,
            TransferItem targetItem, Map<String, Object> targetBaseline, Side fromSide)
    {
        // Starts empty with the source id; each mapField call writes its baseline value into this
        // item's values map.
        TransferItem sourceBaselineUpdate = new TransferItem(sourceItem.getId());
        TransferItem mapped = map(sourceItem, sourceBaseline, targetItem, targetBaseline, sourceBaselineUpdate, fromSide);

        return new UnidirectionalResultImpl(sourceItem, mapped, sourceBaselineUpdate);
    }

    public TransferItem map(TransferItem sourceItem, Map<String, Object> sourceBaseline,
            TransferItem targetItem, Map<String, Object> targetBaseline,
            TransferItem sourceBaselineUpdate, Side fromSide)
    {
        TransferItem result = new TransferItem(sourceItem.getId(), true);
        // Mappings whose direction is not from fromSide are skipped, so their translators are
        // never requested.
        for (FieldMapping fieldMapping : fieldMappings)
            if (fieldMapping.getDirection().isFrom(fromSide))
                fieldMapping.mapField(sourceItem, sourceBaseline, targetItem, targetBaseline, result, fromSide, sourceBaselineUpdate.getValues());

        // Remove empty collection updates from the result.
        Iterator<Object> updateValueIterator = result.getValues().values().iterator();
        while (updateValueIterator.hasNext())
        {
            Object updateValue = updateValueIterator.next();
            if (updateValue instanceof CollectionUpdate<?>)
            {
                CollectionUpdate<Object> collectionUpdate = (CollectionUpdate<Object>) updateValue;
                if (collectionUpdate.isEmpty())
                    updateValueIterator.remove();
            }
        }
        return result;
    }

}
