package com.cydevia.synchronizer.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * A change of a multi-valued field: the values added and the values removed. The collections
 * returned by getAdded and getRemoved are live and may be changed by the caller.
 */
public class CollectionUpdate<T> implements Serializable {

    private static final long serialVersionUID = 6067095521581446281L;

    private final LinkedHashSet<T> added;

    private final LinkedHashSet<T> removed;

    /**
     * Copies the arguments; null means empty.
     */
    public CollectionUpdate(Collection<T> added, Collection<T> removed) {
        this.added = copy(added);
        this.removed = copy(removed);
    }

    private static <T> LinkedHashSet<T> copy(Collection<T> values) {
        return values == null ? new LinkedHashSet<T>() : new LinkedHashSet<T>(values);
    }

    public Collection<T> getAdded() {
        return added;
    }

    public Collection<T> getRemoved() {
        return removed;
    }

    /** Nothing creates an update with changed entries, so this is always empty. */
    public Collection<T> getUpdated() {
        return Collections.emptySet();
    }

    public boolean isEmpty() {
        return added.isEmpty() && removed.isEmpty();
    }

    /**
     * @param current the current value, a collection or null for none
     * @return a new collection: the current values in their order, plus the added ones, less the
     *         removed ones
     */
    @SuppressWarnings("unchecked")
    public Collection<T> applyTo(Object current) {
        LinkedHashSet<T> result = new LinkedHashSet<T>(current == null ? Collections.<T> emptySet() : (Collection<T>) current);
        result.addAll(added);
        result.removeAll(removed);
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + added.hashCode();
        result = prime * result + removed.hashCode();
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
        CollectionUpdate<?> other = (CollectionUpdate<?>) obj;
        return added.equals(other.added) && removed.equals(other.removed);
    }

    @Override
    public String toString() {
        return "CollectionUpdate [added=" + added + ", removed=" + removed + "]";
    }
}
