/*
 * Links an item id to the id it connects to; both strings are set once in the constructor and have
 * no setters.
 */
package com.cydevia.synchronizer.model;

public class Pair {

    private String itemId;
    private String connectToId;

    public Pair(String itemId, String connectToId) {
        this.itemId = itemId;
        this.connectToId = connectToId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getConnectToId() {
        return connectToId;
    }

    @Override
    public String toString() {
        return "Pair [itemId=" + itemId + ", connectToId=" + connectToId + "]";
    }
}
