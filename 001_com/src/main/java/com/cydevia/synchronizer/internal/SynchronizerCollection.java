package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.model.CollectionUpdate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Computes add/remove differences against a stored collection. A null initial collection is
 * treated as empty.
 */
public class SynchronizerCollection<T> {
    private Collection<T> collection;

    public SynchronizerCollection(Collection<T> data, boolean isSourceData) {
        collection = data;
        if (data == null) {
            collection = new LinkedHashSet<T>();
        }
    }

    /**
     * Computes the added and removed elements between the current collection and the new content,
     * restricted by the content of the target collection.
     * 
     * @return the added and removed elements.
     */
    public CollectionUpdate<T> loadCollectionUpdate(Collection newContent, Object targetContent) {

        CollectionUpdate<T> update = loadCollectionUpdate(newContent);
        // Example: current {a,b}, new {b,c,d}, target {a,c}. Added {c,d} minus the target gives
        // {d}. Removed {a} kept only if in the target gives {a}.
        if (targetContent != null && targetContent instanceof Collection) {
            Collection<?> targetCollection = (Collection<?>) targetContent;
            // Added items must not be in the target collection
            update.getAdded().removeAll(targetCollection);
            // Removed items must be in the target collection
            update.getRemoved().retainAll(targetCollection);
        }
        return update;
    }

    @SuppressWarnings("unchecked")
    private CollectionUpdate<T> loadCollectionUpdate(Object newContent) {

        // Null new content counts as empty, so every current element is reported as removed. The
        // cast does not check element types.
        Collection<T> newCollection = newContent == null ? Collections.<T> emptySet() : (Collection<T>) newContent;

        // Working in HashSets collapses duplicates and loses order in both results.
        Collection<T> removed = new HashSet<T>(collection);
        removed.removeAll(newCollection);
        Collection<T> added = new HashSet<T>(newCollection);
        added.removeAll(collection);

        return new CollectionUpdate<T>(added, removed);
    }

}
