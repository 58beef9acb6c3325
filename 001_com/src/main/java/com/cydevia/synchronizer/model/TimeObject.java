/*
 * Holds an original and a remaining estimate as strings and compares them as a pair.
 */
package com.cydevia.synchronizer.model;

import java.io.Serializable;
import java.util.Objects;

public class TimeObject implements Serializable {

    private static final long serialVersionUID = -8091172488146352361L;

    private final String originalEstimate;
    private final String remainingEstimate;

    public TimeObject(String originalEstimate, String remainingEstimate) {
        this.originalEstimate = originalEstimate;
        this.remainingEstimate = remainingEstimate;
    }

    public String getOriginalEstimate() {
        return originalEstimate;
    }

    public String getRemainingEstimate() {
        return remainingEstimate;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (this == null && obj != null || this != null && obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TimeObject other = (TimeObject) obj;

        // A null estimate on either side of the other object makes the result false. So two
        // separate objects both built with (null, "2h") are unequal, though an object still equals
        // itself.
        if (other.getOriginalEstimate() == null || other.getRemainingEstimate() == null) {
            return false;
        }

        // Both estimates must match exactly as strings; the time text is not parsed.
        if (other.getOriginalEstimate().equals(this.originalEstimate)
                && other.getRemainingEstimate().equals(this.remainingEstimate)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(originalEstimate, remainingEstimate);
    }

    @Override
    public String toString() {
        // Returns null, not a string, when both estimates are null; callers that concatenate it
        // get the text "null".
        return this == null || (this.originalEstimate == null && this.remainingEstimate == null)
                ? null
                : "TimeObject [originalEstimate=" + this.originalEstimate + " remainingEstimate="
                        + remainingEstimate + "]";
    }

}
