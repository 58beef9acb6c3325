/*
 * JAXB-bound holder of one left/right value pair of a field mapping. JAXB fills the two attributes
 * directly through the fields, while code can build a pair with the two-argument constructor.
 * Equality and hashing compare both strings, and null counts as a value of its own.
 */
package com.cydevia.synchronizer.internal.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One value replacement of a field mapping, written as {@code <replace left=".." right=".."/>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ValueMappingConfiguration {

    /**
     * Read from and written to the left attribute; it stays null when the element omits it.
     */
    @XmlAttribute
    private String left;
    @XmlAttribute
    private String right;

    /**
     * Needed by JAXB for unmarshalling.
     */
    public ValueMappingConfiguration() {
    }

    public ValueMappingConfiguration(String left, String right) {
        this.left = left;
        this.right = right;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null side adds 0, so a pair with both sides null hashes to 31 * 31 = 961.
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
        ValueMappingConfiguration other = (ValueMappingConfiguration) obj;
        // Two pairs are equal only when both sides match, so swapping left and right gives a
        // different mapping.
        return (left == null ? other.left == null : left.equals(other.left))
                && (right == null ? other.right == null : right.equals(other.right));
    }

    @Override
    public String toString() {
        return "ValueMappingConfiguration [left=" + left + ", right=" + right + "]";
    }
}
