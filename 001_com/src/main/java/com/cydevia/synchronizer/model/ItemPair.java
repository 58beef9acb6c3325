/*
 * Holds the matched items from the left and right sides and picks one of them by direction.
 */
package com.cydevia.synchronizer.model;

public class ItemPair {
    private TransferItem left;
    private TransferItem right;

    public ItemPair(final TransferItem left, final TransferItem right) {
        this.left = left;
        this.right = right;
    }

    public TransferItem getLeft() {
        return left;
    }

    public TransferItem getRight() {
        return right;
    }

    public TransferItem getFrom(Side fromSide) {
        return fromSide == Side.LEFT ? left : right;
    }

    /**
     * Returns the item opposite fromSide: getTo(RIGHT) gives left, while getFrom(RIGHT) gives
     * right.
     */
    public TransferItem getTo(Side fromSide) {
        return fromSide == Side.LEFT ? right : left;
    }

    @Override
    public String toString() {
        return "Pair [left=" + left + ", right=" + right + "]";
    }
}
