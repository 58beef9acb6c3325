package com.cydevia.synchronizer.configuration;

import com.cydevia.synchronizer.internal.mapping.HierarchyProcessor;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.model.TransferItem;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Maps attributes of transfer items between the left and the right side.
 */
public interface IAttributeMapper {

    /**
     * Fields the mapper needs loaded on the given side to perform mapping.
     */
    Collection<String> getRequiredFields(Side side);

    /**
     * Maps two items that exist on both sides against each other.
     */
    BidirectionalResult map(TransferItem livingLeft, Map<String, Object> mappedLeft, TransferItem right, Map<String, Object> mappedRight);

    /**
     * Maps an item from the given side to the opposite side.
     */
    UnidirectionalResult map(TransferItem src, Side from);

    /**
     * Outcome of mapping one item to the opposite side. All three items are non-null.
     */
    public interface UnidirectionalResult {
        @NotNull
        TransferItem getSource();

        @NotNull
        TransferItem getMapped();

        @NotNull
        TransferItem getSourceBaseline();
    }

    /**
     * Outcome of mapping an item present on both sides, holding mapped items and baselines for
     * each side.
     */
    public interface BidirectionalResult {
        @NotNull
        TransferItem getMappedLeft();

        @NotNull
        TransferItem getMappedRight();

        @NotNull
        TransferItem getLeftSourceBaseline();

        @NotNull
        TransferItem getRightSourceBaseline();

        /**
         * Views the two-sided result as a one-way result from the given side.
         */
        @NotNull
        UnidirectionalResult getResultFor(Side from);
    }

    /**
     * The primary flag is passed through to the hierarchy processor for the given left and right
     * documents.
     */
    HierarchyProcessor loadHierarchyProcessor(Collection<TransferItem> leftDocs, Collection<TransferItem> rightDocs, boolean primary);
}
