/*
 * Names which way synchronization flows: from one side, or both ways.
 */
package com.cydevia.synchronizer.model;

public enum Direction {
    LEFT_TO_RIGHT(Side.LEFT),
    RIGHT_TO_LEFT(Side.RIGHT),
    BIDIRECTIONAL();

    private boolean bidirectional = false;
    private Side fromSide;

    private Direction(Side from) {
        fromSide = from;
    }

    private Direction() {
        bidirectional = true;
    }

    public boolean isFrom(Side from) {
        if (bidirectional || fromSide == from) {
            return true;
        }
        return false;
    }

    /**
     * For a one-way value, true for the side that is not the source: LEFT_TO_RIGHT.isTo(RIGHT) is
     * true, isTo(LEFT) is false.
     */
    public boolean isTo(Side to) {
        if (bidirectional || fromSide != to) {
            return true;
        }
        return false;
    }
}
