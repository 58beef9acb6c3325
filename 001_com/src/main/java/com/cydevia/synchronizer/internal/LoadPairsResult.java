/*
 * Holds the outcome of loading items from both sides, as public fields read directly by callers.
 * It has the new and the unpaired items for each side plus the matched pairs.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.model.ItemPair;
import com.cydevia.synchronizer.model.TransferItem;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

class LoadPairsResult {
  @NotNull
  public Collection<TransferItem> newLeft;

  @NotNull
  public Collection<TransferItem> newRight;

  @NotNull
  public Collection<TransferItem> singleLeft;

  @NotNull
  public Collection<TransferItem> singleRight;

  @NotNull
  public Collection<ItemPair> pairs;

  /**
   * The argument order differs from the field order: singleLeft, singleRight, pairs, then newLeft
   * and newRight.
   */
  public LoadPairsResult(@NotNull Collection<TransferItem> singleLeft, @NotNull Collection<TransferItem> singleRight, @NotNull Collection<ItemPair> pairs, Collection<TransferItem> newLeft, @NotNull Collection<TransferItem> newRight) {
    this.singleLeft = singleLeft;
    this.singleRight = singleRight;
    this.pairs = pairs;
    this.newLeft = newLeft;
    this.newRight = newRight;

  }

  @Override
  public String toString() {
    // Lists the fields in declaration order, which differs from the constructor's argument order.
    return new StringBuilder("LoadPairsResult [newLeft=").append(newLeft)
        .append(", newRight=").append(newRight).append(", singleLeft=")
        .append(singleLeft).append(", singleRight=").append(singleRight)
        .append(", pairs=").append(pairs).append("]").toString();
  }

  
}
