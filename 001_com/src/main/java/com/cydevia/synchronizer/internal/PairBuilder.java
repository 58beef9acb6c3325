/*
 * Matches items from the two sides into pairs through the connection map. Unmatched items are
 * sorted into new ones (no connection) and single ones (connected, but the partner wasn't loaded).
 * loadMissing tries to load the partners of singles from the other side and adds any pairs found
 * to the caller's collection. It returns the rest as deleted on the other side. With reAddMissing,
 * left singles that still have a target are paired with an empty placeholder instead of being
 * returned.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.IConnectionMap;
import com.cydevia.synchronizer.model.ItemPair;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.model.TransferItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class PairBuilder {
    @NotNull
    private final IConnectionMap connectionMap;
    private final boolean reAddMissing;
    private final boolean deleteOutOfScope;

    public PairBuilder(@NotNull IConnectionMap connectionMap, boolean reAddMissing, boolean deleteOutOfScope) {
        this.connectionMap = connectionMap;
        this.reAddMissing = reAddMissing;
        this.deleteOutOfScope = deleteOutOfScope;
    }

    /**
     * Adds pairs to allPairs. With no singles, or with deleteOutOfScope set, nothing is loaded and
     * every single is treated as deleted. Loaded items that don't link back to a single end up as
     * new items and are left out of the result.
     */
    public List<TransferItem> loadMissing(@NotNull Collection<ItemPair> allPairs, @NotNull Collection<TransferItem> singleItems, Side fromSide, LoadContext otherLoadContext) {
        List<TransferItem> deletedOnOtherSide;
        if (!singleItems.isEmpty() && !this.deleteOutOfScope) {
            Collection<String> missingPartnerIds = this.loadTargetIds(singleItems, fromSide);
            Collection<TransferItem> foundItems = otherLoadContext.loadItems(missingPartnerIds);
            if (fromSide == Side.LEFT) {
                LoadPairsResult loadPairs = this.loadPairs(singleItems, foundItems);
                deletedOnOtherSide = new ArrayList<>(loadPairs.singleLeft);
                allPairs.addAll(loadPairs.pairs);
            } else {
                LoadPairsResult loadPairs = this.loadPairs(foundItems, singleItems);
                deletedOnOtherSide = new ArrayList<>(loadPairs.singleRight);
                allPairs.addAll(loadPairs.pairs);
            }
        } else {
            deletedOnOtherSide = new ArrayList<>(singleItems);
        }

        // Only applies from the left. For example, 3 deleted items of which 2 still have a target
        // id add 2 pairs and return a list of 1. Each placeholder carries only the target id.
        if (this.reAddMissing && fromSide == Side.LEFT) {
            Iterator<TransferItem> iterator = deletedOnOtherSide.iterator();

            while(iterator.hasNext()) {
                TransferItem deleted = iterator.next();
                String targetId = this.connectionMap.getTargetId(deleted.getId(), fromSide);
                if (targetId != null) {
                    TransferItem empty = new TransferItem(targetId);
                    ItemPair pair = new ItemPair(deleted, empty);
                    allPairs.add(pair);
                    iterator.remove();
                }
            }

            return deletedOnOtherSide;
        } else {
            return deletedOnOtherSide;
        }
    }

    /**
     * Right items are indexed by their connected left id; those without one become newRight. Each
     * left item then becomes a pair, singleLeft or newLeft. For example, left A(to x), B(none),
     * C(to z) and right x(to A), y(none), w(to D) give pair A-x, newLeft B, singleLeft C, newRight
     * y, singleRight w. If two right items point to the same left id, only the last one is kept.
     */
    public LoadPairsResult loadPairs(@NotNull Collection<TransferItem> leftItems, @NotNull Collection<TransferItem> rightItems) {
        Collection<TransferItem> newRight = new LinkedList<>();
        Map<String, TransferItem> rightItemMap = new HashMap<>();
        Iterator<TransferItem> itemIterator = rightItems.iterator();

        while(itemIterator.hasNext()) {
            TransferItem item = itemIterator.next();
            String leftId = this.connectionMap.getTargetId(item.getId(), Side.RIGHT);
            if (leftId == null) {
                newRight.add(item);
            } else {
                rightItemMap.put(leftId, item);
            }
        }

        Collection<TransferItem> newLeft = new LinkedList<>();
        Collection<TransferItem> singleLeft = new LinkedList<>();
        Collection<ItemPair> pairs = new LinkedList<>();
        itemIterator = leftItems.iterator();

        while(itemIterator.hasNext()) {
            TransferItem leftItem = itemIterator.next();
            TransferItem rightItem = rightItemMap.remove(leftItem.getId());
            if (rightItem != null) {
                pairs.add(new ItemPair(leftItem, rightItem));
            } else if (this.connectionMap.getTargetId(leftItem.getId(), Side.LEFT) != null) {
                singleLeft.add(leftItem);
            } else {
                newLeft.add(leftItem);
            }
        }

        // Right items still in the map found no partner among the left items; the values view is
        // passed on without a copy.
        Collection<TransferItem> singleRight = rightItemMap.values();
        return new LoadPairsResult(singleLeft, singleRight, pairs, newLeft, newRight);
    }

    /**
     * Returns one entry per single item in the same order; an item with no connection adds null.
     */
    private List<String> loadTargetIds(@NotNull Collection<TransferItem> singleItems, @NotNull Side fromSide) {
        List<String> ids = new ArrayList<>(singleItems.size());
        Iterator<TransferItem> itemIterator = singleItems.iterator();

        while(itemIterator.hasNext()) {
            TransferItem singleItem = itemIterator.next();
            ids.add(this.connectionMap.getTargetId(singleItem.getId(), fromSide));
        }

        return ids;
    }
}
