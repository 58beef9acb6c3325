/*
 * Stand-in of the Cydevia platform: creates durations.
 */
package com.cydevia.core.util.types.duration;

public class DurationTimeFactory {

    public static DurationTime durationTime(Fraction days, Fraction hours) {
        return new DurationTime(days, hours);
    }
}
