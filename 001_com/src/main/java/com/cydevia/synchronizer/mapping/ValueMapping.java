package com.cydevia.synchronizer.mapping;

import com.cydevia.synchronizer.model.Side;

/**
 * Replaces a value of the left field by a value of the right field, and back.
 */
public class ValueMapping {

    private final String left;

    private final String right;

    public ValueMapping(String left, String right) {
        this.left = left;
        this.right = right;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }

    /**
     * @return the value that is matched when translating from the given side
     */
    public String getFromValue(Side from) {
        return from == Side.LEFT ? left : right;
    }

    /**
     * @return the value written when translating from the given side
     */
    public String getToValue(Side from) {
        return from == Side.LEFT ? right : left;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (left == null ? 0 : left.hashCode());
        result = prime * result + (right == null ? 0 : right.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ValueMapping other = (ValueMapping) obj;
        return (left == null ? other.left == null : left.equals(other.left))
                && (right == null ? other.right == null : right.equals(other.right));
    }

    @Override
    public String toString() {
        return "ValueMapping [left=" + left + ", right=" + right + "]";
    }
}
