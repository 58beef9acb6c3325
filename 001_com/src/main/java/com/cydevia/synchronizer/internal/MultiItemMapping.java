/*
 * Turns the items loaded for one synchronization run into per-side lists of attribute-mapping
 * results. executeMapping wraps a LoadPairsResult in a MultiItemMappingResult and then works in a
 * fixed order. First it maps newly created items, from whichever sides the direction allows. Next
 * it maps every existing pair in both directions against stored baselines. It then lets a
 * hierarchy processor rewrite both update lists. Last, it splits each list into results that carry
 * mapped values and results that don't. Each step reads what the earlier steps wrote into the
 * shared result, so the order can't change.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.IBaselineProvider;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.configuration.IAttributeMapper;
import com.cydevia.synchronizer.internal.mapping.HierarchyProcessor;
import com.cydevia.synchronizer.model.Direction;
import com.cydevia.synchronizer.model.ItemPair;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.model.TransferItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the mapper and context used by every mapping call. The context's current item is set
 * before each map call, so the mapper can see which item is being handled.
 */
class MultiItemMapping {
    @NotNull
    private final IAttributeMapper mapping;
    @NotNull
    private final ISynchronizationContext context;

    /**
     * Shared state for one executeMapping call, with one SideResult per side; only the enclosing
     * class fills it, step by step. The update list for side X holds results whose source is the
     * other side and whose target is X.
     */
    public static class MultiItemMappingResult {
        @NotNull
        private final MultiItemMapping.SideResult leftResult;
        @NotNull
        private final MultiItemMapping.SideResult rightResult;
        private HierarchyProcessor hierarchyProcessor;
        @NotNull
        private final LoadPairsResult loadPairs;

        /**
         * Source items start as that side's new items; addPairs then appends each pair member. For
         * example, 2 new left items and 3 pairs give a left source list of 5, new items first.
         */
        private MultiItemMappingResult(@NotNull LoadPairsResult loadResult) {
            this.loadPairs = loadResult;
            this.leftResult = new SideResult(initializeSourceItems(Side.LEFT));
            this.rightResult = new SideResult(initializeSourceItems(Side.RIGHT));
            this.addPairs();
        }

        private SideResult get(Side side) {
            return side == Side.LEFT ? this.leftResult : this.rightResult;
        }

        @NotNull
        private List<TransferItem> initializeSourceItems(@NotNull Side side) {
            // Capacity is pairs plus new items, so addPairs never has to grow the list.
            List<TransferItem> result = new ArrayList<>(this.loadPairs.pairs.size() + this.getNewItemsFrom(side).size());
            result.addAll(this.getNewItemsFrom(side));
            return result;
        }

        /**
         * Appends in pair order, one item per side per pair, so each side gets exactly
         * pairs.size() extra entries.
         */
        private void addPairs() {
            Iterator<ItemPair> pairIterator = this.loadPairs.pairs.iterator();

            while(pairIterator.hasNext()) {
                ItemPair pair = pairIterator.next();
                this.get(Side.LEFT).sourceItems.add(pair.getLeft());
                this.get(Side.RIGHT).sourceItems.add(pair.getRight());
            }

        }

        /**
         * Returns the list held in SideResult itself, so callers that add to it change the result;
         * processHierarchy may later swap in a different list.
         */
        @NotNull
        public List<IAttributeMapper.UnidirectionalResult> getUpdatesFor(@NotNull Side side) {
            return this.get(side).updatesFor;
        }

        @NotNull
        private Collection<TransferItem> getNewItemsFrom(@NotNull Side side) {
            return side == Side.LEFT ? this.loadPairs.newLeft : this.loadPairs.newRight;
        }

        private void initializeMappedData() {
            this.initializeMappedData(Side.LEFT);
            this.initializeMappedData(Side.RIGHT);
        }

        /**
         * Walks results that came from fromSide. Results with mapped values add their source
         * baseline to fromSide and their mapped item to the other side's mapped items. Results
         * with no values are recorded as empty on fromSide and removed through the iterator. For
         * example, 3 results of which 1 is empty leave 2 updates, 2 mapped items and 1 entry in
         * each empty list.
         */
        private void initializeMappedData(@NotNull Side fromSide) {
            Iterator<IAttributeMapper.UnidirectionalResult> iterator = this.getUpdatesFor(fromSide.getOtherSide()).iterator();

            while(iterator.hasNext()) {
                IAttributeMapper.UnidirectionalResult mapped = iterator.next();
                if (mapped.getMapped().getValues().size() > 0) {
                    this.getFilledSourceBaselines(fromSide).add(mapped.getSourceBaseline());
                    this.getUpdateItemsFor(fromSide.getOtherSide()).add(mapped.getMapped());
                } else {
                    this.getEmptySourceBaselines(fromSide).add(mapped.getSourceBaseline());
                    this.getEmptySourceItems(fromSide).add(mapped.getSource());
                    // Removing through the iterator keeps the loop valid while it shrinks the list
                    // it walks.
                    iterator.remove();
                }
            }

        }

        @NotNull
        public List<TransferItem> getFilledSourceBaselines(@NotNull Side side) {
            return this.get(side).filledSourceBaselines;
        }

        @NotNull
        public List<TransferItem> getEmptySourceBaselines(@NotNull Side side) {
            return this.get(side).emptySourceBaselines;
        }

        @NotNull
        public List<TransferItem> getEmptySourceItems(@NotNull Side side) {
            return this.get(side).emptySourceItems;
        }

        /**
         * Filled only by initializeMappedData, so it stays empty until the last step of
         * executeMapping.
         */
        @NotNull
        public List<TransferItem> getUpdateItemsFor(@NotNull Side side) {
            return this.get(side).mappedItems;
        }

        @NotNull
        public List<TransferItem> getSourceItems(@NotNull Side side) {
            return this.get(side).sourceItems;
        }

        /**
         * Stays null until processHierarchy has run.
         */
        public HierarchyProcessor getHierarchyProcessor() {
            return this.hierarchyProcessor;
        }
    }

    /**
     * Per-side buckets. updatesFor is not final because processHierarchy replaces it. sourceItems
     * is the list passed in, used as it is without a copy.
     */
    private static class SideResult {
        @NotNull
        private List<IAttributeMapper.UnidirectionalResult> updatesFor;
        @NotNull
        private final List<TransferItem> sourceItems;
        @NotNull
        private final List<TransferItem> filledSourceBaselines;
        @NotNull
        private final List<TransferItem> emptySourceBaselines;
        @NotNull
        private final List<TransferItem> emptySourceItems;
        @NotNull
        private final List<TransferItem> mappedItems;

        private SideResult(List<TransferItem> sourceItems) {
            this.updatesFor = new ArrayList<>();
            this.filledSourceBaselines = new ArrayList<>();
            this.emptySourceBaselines = new ArrayList<>();
            this.emptySourceItems = new ArrayList<>();
            this.mappedItems = new ArrayList<>();
            this.sourceItems = sourceItems;
        }
    }

    public MultiItemMapping(@NotNull ISynchronizationContext context, @NotNull IAttributeMapper mapping) {
        this.context = context;
        this.mapping = mapping;
    }

    /**
     * With a null newItemDirection no creates are mapped, but new items still sit in the source
     * lists given to the hierarchy processor. isPartial only reaches loadHierarchyProcessor.
     */
    @NotNull
    public MultiItemMappingResult executeMapping(LoadPairsResult loadPairs, @Nullable Direction newItemDirection, boolean isPartial) {
        Collection<ItemPair> allPairs = loadPairs.pairs;
        MultiItemMappingResult result = new MultiItemMappingResult(loadPairs);
        this.mapCreates(newItemDirection, result);
        this.mapUpdates(allPairs, result);
        // Must run after both mapping steps, because it reads and replaces the update lists they
        // filled.
        this.processHierarchy(result, isPartial);
        // Must come last, so the empty/filled split also covers updates the hierarchy processor
        // inserted.
        result.initializeMappedData();
        return result;
    }

    /**
     * The processor sees every source item on both sides, new and paired. Each side's update list
     * is then replaced by what insertHierarchyUpdates returns for that side.
     */
    private void processHierarchy(@NotNull MultiItemMappingResult result, boolean isPartial) {
        result.hierarchyProcessor = this.mapping.loadHierarchyProcessor(result.getSourceItems(Side.LEFT), result.getSourceItems(Side.RIGHT), isPartial);
        result.get(Side.RIGHT).updatesFor = result.hierarchyProcessor.insertHierarchyUpdates(result.getUpdatesFor(Side.RIGHT), Side.RIGHT);
        result.get(Side.LEFT).updatesFor = result.hierarchyProcessor.insertHierarchyUpdates(result.getUpdatesFor(Side.LEFT), Side.LEFT);
    }

    private void mapCreates(@Nullable Direction newItemDirection, @NotNull MultiItemMappingResult result) {
        if (newItemDirection != null) {
            this.mapCreates(newItemDirection, Side.LEFT, result);
            this.mapCreates(newItemDirection, Side.RIGHT, result);
        }

    }

    /**
     * Runs only when the direction allows creates from fromSide. Each new item is mapped one way,
     * and its result is appended to the other side's update list.
     */
    private void mapCreates(@NotNull Direction newItemDirection, @NotNull Side fromSide, @NotNull MultiItemMappingResult result) {
        if (newItemDirection.isFrom(fromSide)) {
            Collection<TransferItem> newItems = result.getNewItemsFrom(fromSide);
            List<IAttributeMapper.UnidirectionalResult> mappingResults = new ArrayList<>(newItems.size());

            IAttributeMapper.UnidirectionalResult mappingResult;
            // The for-update adds the result only after the body has mapped the current item.
            for(Iterator<TransferItem> itemIterator = newItems.iterator(); itemIterator.hasNext(); mappingResults.add(mappingResult)) {
                TransferItem item = itemIterator.next();
                // The item's id goes in the slot for its own side, and the other slot is null,
                // since a new item has no partner yet.
                this.context.currentItem(fromSide == Side.LEFT ? item.getId() : null, fromSide == Side.RIGHT ? item.getId() : null);
                mappingResult = this.mapping.map(item, fromSide);
            }

            result.getUpdatesFor(fromSide.getOtherSide()).addAll(mappingResults);
        }

    }

    /**
     * For each pair, loads both baselines by item id and side, sets the current item to the pair,
     * and maps in both directions. The result for one side then goes into the other side's update
     * list. An empty collection does nothing.
     */
    private void mapUpdates(@NotNull Collection<ItemPair> allPairs, @NotNull MultiItemMappingResult result) {
        if (!allPairs.isEmpty()) {
            List<IAttributeMapper.BidirectionalResult> mappingResults = new ArrayList<>();
            Iterator<ItemPair> pairIterator = allPairs.iterator();

            while(pairIterator.hasNext()) {
                ItemPair pair = pairIterator.next();
                TransferItem leftItem = pair.getLeft();
                TransferItem rightItem = pair.getRight();
                IBaselineProvider baselineProvider = this.context.getBaselineProvider();
                Map<String, Object> leftBaseline = baselineProvider.loadBaseline(leftItem.getId(), Side.LEFT);
                Map<String, Object> rightBaseline = baselineProvider.loadBaseline(rightItem.getId(), Side.RIGHT);
                this.context.currentItem(pair.getLeft().getId(), pair.getRight().getId());
                IAttributeMapper.BidirectionalResult mappingResult = this.mapping.map(leftItem, leftBaseline, rightItem, rightBaseline);
                mappingResults.add(mappingResult);
                result.getUpdatesFor(Side.LEFT).add(mappingResult.getResultFor(Side.RIGHT));
                result.getUpdatesFor(Side.RIGHT).add(mappingResult.getResultFor(Side.LEFT));
            }

        }
    }
}
