/*
 * The two ends of a synchronization; getOtherSide swaps them.
 */
package com.cydevia.synchronizer.model;

public enum Side {
    LEFT,
    RIGHT;

    public Side getOtherSide() {
        return this == Side.LEFT ? Side.RIGHT : Side.LEFT;
    }
}
