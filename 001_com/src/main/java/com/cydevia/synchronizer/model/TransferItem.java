package com.cydevia.synchronizer.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One item as it travels between the proxies: its key and its field values. The value map is
 * live, and equal keys with equal values make equal items.
 */
public class TransferItem implements Cloneable {

    private ItemKey key;

    private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public TransferItem(String id) {
        this(id, false);
    }

    /**
     * @param isForeign true when the item does not exist on this side yet and id is the other side's id
     */
    public TransferItem(String id, boolean isForeign) {
        this(new ItemKey(id, isForeign));
    }

    public TransferItem(ItemKey key) {
        this.key = key;
    }

    public ItemKey getKey() {
        return key;
    }

    /**
     * @return the id on this side, null while the item is only known by its foreign key
     */
    public String getId() {
        return key.isForeign ? null : key.id;
    }

    /**
     * Sets the id on this side; the key is no longer foreign.
     */
    public void setId(String id) {
        this.key = new ItemKey(id, false);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getValue(String fieldKey) {
        return values.get(fieldKey);
    }

    public Object put(String fieldKey, Object value) {
        return values.put(fieldKey, value);
    }

    public String getType() {
        return (String) getValue(IProxy.KEY_TYPE);
    }

    public Hierarchy getHierarchy() {
        return (Hierarchy) getValue(IProxy.KEY_HIERARCHY);
    }

    /**
     * @param hierarchy the new place of the item, null removes it
     */
    public void setHierarchy(Hierarchy hierarchy) {
        if (hierarchy == null) {
            values.remove(IProxy.KEY_HIERARCHY);
        } else {
            values.put(IProxy.KEY_HIERARCHY, hierarchy);
        }
    }

    /**
     * Copies the value map; the values themselves are shared.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            TransferItem clone = (TransferItem) super.clone();
            clone.values = (LinkedHashMap<String, Object>) values.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (key == null ? 0 : key.hashCode());
        result = prime * result + values.hashCode();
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
        TransferItem other = (TransferItem) obj;
        if (key == null) {
            if (other.key != null) {
                return false;
            }
        } else if (!key.equals(other.key)) {
            return false;
        }
        return values.equals(other.values);
    }

    @Override
    public String toString() {
        return "TransferItem [key=" + key + ", values=" + values + "]";
    }
}
