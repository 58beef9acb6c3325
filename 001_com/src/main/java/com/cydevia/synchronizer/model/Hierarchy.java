package com.cydevia.synchronizer.model;

import java.io.Serializable;

/**
 * The place of an item in a tree: its parent (null for the top level) and its 0-based position
 * under that parent. Stored in baselines, hence serializable.
 */
public final class Hierarchy implements Serializable {

    private static final long serialVersionUID = -7125580013734018845L;

    private final ItemKey parentKey;

    private final int position;

    /**
     * @param parentItemId the id of an existing parent on this side, or null for the top level
     */
    public Hierarchy(String parentItemId, int position) {
        this(parentItemId == null ? null : new ItemKey(parentItemId, false), position);
    }

    private Hierarchy(ItemKey parentKey, int position) {
        this.parentKey = parentKey;
        this.position = position;
    }

    /**
     * Allows a foreign parent, one that is not created on this side yet.
     */
    public static Hierarchy withParentKey(ItemKey parentKey, int position) {
        return new Hierarchy(parentKey, position);
    }

    public ItemKey getParentKey() {
        return parentKey;
    }

    /**
     * The raw id of the parent, also for a foreign parent; null at the top level.
     */
    public String getParentItemId() {
        return parentKey == null ? null : parentKey.id;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (parentKey == null ? 0 : parentKey.hashCode());
        result = prime * result + position;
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
        Hierarchy other = (Hierarchy) obj;
        if (parentKey == null) {
            if (other.parentKey != null) {
                return false;
            }
        } else if (!parentKey.equals(other.parentKey)) {
            return false;
        }
        return position == other.position;
    }

    @Override
    public String toString() {
        return "Hierarchy [parent=" + parentKey + ", position=" + position + "]";
    }
}
