package com.cydevia.synchronizer.model;

import java.io.Serializable;

/**
 * Identifies an item on one side. A foreign key belongs to an item that does not exist on this
 * side yet; its id is then the id of the item on the other side.
 */
public final class ItemKey implements Serializable {

    private static final long serialVersionUID = 3184957316610384592L;

    public final String id;

    public final boolean isForeign;

    public ItemKey(String id, boolean isForeign) {
        this.id = id;
        this.isForeign = isForeign;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (id == null ? 0 : id.hashCode());
        result = prime * result + (isForeign ? 1231 : 1237);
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
        ItemKey other = (ItemKey) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return isForeign == other.isForeign;
    }

    @Override
    public String toString() {
        return isForeign ? id + " (foreign)" : id;
    }
}
