/*
 * Immutable description of one item field, with value equality over its key, label, type id and
 * read-only and multi-valued flags, so definitions compare and hash by content rather than by
 * identity.
 */
package com.cydevia.synchronizer.model;

/**
 * Describes one field of an item type: its key, label, type id (one of IProxy.TYPE_*) and flags.
 */
public class FieldDefinition {

    private final String key;

    private final String label;

    private final String type;

    private final boolean readOnly;

    private final boolean multiValued;

    public FieldDefinition(String key, String label, String type, boolean readOnly, boolean multiValued) {
        this.key = key;
        this.label = label;
        this.type = type;
        this.readOnly = readOnly;
        this.multiValued = multiValued;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (key == null ? 0 : key.hashCode());
        result = prime * result + (label == null ? 0 : label.hashCode());
        result = prime * result + (type == null ? 0 : type.hashCode());
        // The flags use the Boolean.hashCode constants, 1231 for true and 1237 for false, so
        // flipping either flag changes the hash.
        result = prime * result + (readOnly ? 1231 : 1237);
        result = prime * result + (multiValued ? 1231 : 1237);
        return result;
    }

    /**
     * Compares all five fields; instances of different classes are never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FieldDefinition other = (FieldDefinition) obj;
        // The label takes part too: two definitions with the same key and type that differ only in
        // their label are not equal.
        return equal(key, other.key) && equal(label, other.label) && equal(type, other.type)
                && readOnly == other.readOnly && multiValued == other.multiValued;
    }

    /**
     * Null-aware equality: two nulls are equal, and a null and a non-null never are.
     */
    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "FieldDefinition [key=" + key + ", label=" + label + ", type=" + type + ", readOnly=" + readOnly
                + ", multiValued=" + multiValued + "]";
    }
}
