/*
 * Mutable, serializable holder of a test step's values by key. The LinkedHashMap keeps insertion
 * order, which shows in getKeys, replaceKey and toString, and equality compares the map's
 * contents.
 */
package com.cydevia.synchronizer.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One test step: its values by key, in the order they were inserted.
 */
public class TestStep implements Serializable {

    private static final long serialVersionUID = -1735513457045839127L;

    /**
     * Not final, because replaceKey swaps in a rebuilt map. Putting an existing key again
     * overwrites its value but keeps its position.
     */
    private LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

    public void insertStepValue(String key, String value) {
        values.put(key, value);
    }

    public String getStepValue(String key) {
        return values.get(key);
    }

    public List<String> getKeys() {
        // Returns a copy, so the caller may change the list without touching the step.
        return new ArrayList<String>(values.keySet());
    }

    /**
     * Renames a key where it stands; does nothing when the step lacks oldKey.
     */
    public void replaceKey(String oldKey, String newKey) {
        if (!values.containsKey(oldKey)) {
            return;
        }
        LinkedHashMap<String, String> renamed = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // If newKey is already present, the later put overwrites: for {a=1, b=2}, renaming a
            // to b leaves {b=2} in a's first position.
            renamed.put(entry.getKey().equals(oldKey) ? newKey : entry.getKey(), entry.getValue());
        }
        values = renamed;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Map equality ignores order, so steps holding the same pairs in a different order are
        // equal.
        return values.equals(((TestStep) obj).values);
    }

    @Override
    public String toString() {
        return "TestStep " + values;
    }
}
