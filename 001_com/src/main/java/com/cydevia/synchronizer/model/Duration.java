/*
 * Pairs an absolute duration number with an optional textual form, and compares and hashes by the
 * number alone.
 */
package com.cydevia.synchronizer.model;

import java.io.Serializable;

public class Duration implements Serializable {

    private static final long serialVersionUID = 8201917784896421330L;

    /**
     * Null when built with the single-argument constructor.
     */
    private final String stringRepresentation;

    private final long absoluteDuration;

    public Duration(String stringRepresentation, long absoluteDuration) {
        this.stringRepresentation = stringRepresentation;
        this.absoluteDuration = absoluteDuration;
    }

    public Duration(long absoluteDuration) {
        this.stringRepresentation = null;
        this.absoluteDuration = absoluteDuration;
    }

    public String getStringRepresentation() {
        return stringRepresentation;
    }

    public long getAbsoluteDuration() {
        return absoluteDuration;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high 32 bits onto the low 32 bits with XOR, so both halves of the long affect
        // the int hash.
        result = prime * result + (int) (absoluteDuration ^ absoluteDuration >>> 32);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Duration other = (Duration) obj;
        // The textual form is ignored, so a duration with text and one without are equal when
        // their numbers match.
        if (absoluteDuration != other.absoluteDuration) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Duration [stringRepresentation=" + stringRepresentation + ", absoluteDuration=" + absoluteDuration + "]";
    }
}
