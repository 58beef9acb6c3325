/*
 * Stand-in of the Cydevia platform: elapsed time since creation.
 */
package com.cydevia.core.util;

public class MeasureTime {

    private final long start = System.currentTimeMillis();

    @Override
    public String toString() {
        return (System.currentTimeMillis() - start) + " ms";
    }
}
