package com.cydevia.synchronizer.spi.translators;

import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.mapping.ValueMapping;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.spi.ICollectionTranslator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractCollectionTranslator<S, T>
    extends TypesafeTranslator<Collection<S>, Collection<T>, CollectionUpdate<T>>
    implements ICollectionTranslator<T>
{

    private Collection<ValueMapping> valueMappings = new HashSet<ValueMapping>();
    protected Side fromSide;




    public AbstractCollectionTranslator(Collection<ValueMapping> valueMappings, Side fromSide) {
        super(Collection.class, Collection.class);
        this.valueMappings = valueMappings;
        this.fromSide = fromSide;
    }

    /**
     * Maps the sourceCollection values to the target type.
     * There is no assumption regarding the nature of the two provided collections (aka if the first is set, empty...)
     *
     * @param sourceCollection
     *            the collection to be mapped. May be null.
     * @param targetCollection
     *            the "other" collection which may be used as an indication as to which value to choose in the mapping. May be null.
     * @param explode
     *            whether the mapping should explode or implode. Explode = take first list, explode into ... known target values
     *            by using all
     *            potential mappings. Implode = take first list and identify known target values into a collection, by using the
     *            first hit in the potential mappings.
     * @return target collection of type T. May be null
     */
    protected abstract Collection<T> mapCollection(final Collection<S> sourceCollection, final Collection<T> targetCollection,
                                                   final boolean explode);

    /**
     * Maps the source collection on its own: each value gets one best match, using the current
     * target as the hint. The result is then diffed against the current target, so only the values
     * that actually differ show up as added or removed.
     */
    @Override
    public final TranslationResult<CollectionUpdate<T>> translateUnidirectionalTypesafe(final Collection<S> sourceValue,
                                                                                       final Collection<T> targetValue) {
        CollectionUpdate<T> value = loadCollectionUpdate(mapCollection(sourceValue, targetValue, false), targetValue);
        return createResult(value);
    }

    /**
     * The update counts as a modification only when something is added or removed. The second flag
     * is always false here.
     */
    private TranslationResult<CollectionUpdate<T>> createResult(CollectionUpdate<T> value) {
        return new TranslationResult<CollectionUpdate<T>>(value, !value.isEmpty(), false);
    }

    /**
     * Diffs two collections with null treated as empty: added = expectedContent minus content,
     * removed = content minus expectedContent. For example, content {a, b} and expected {b, c}
     * give added {c} and removed {a}. The LinkedHashSet copies keep iteration order and drop
     * duplicates, and neither input is modified.
     */
    private <X> CollectionUpdate<X> loadCollectionUpdate(final Collection<X> expectedContent, final Collection<X> content) {
        final Collection<X> removed;
        if (content == null) {
            removed = Collections.emptySet();
        } else {
            removed = new LinkedHashSet<X>(content);
            if (expectedContent != null) {
                removed.removeAll(expectedContent);
            }
        }
        final Collection<X> added;
        if (expectedContent == null) {
            added = Collections.emptySet();
        } else {
            added = new LinkedHashSet<X>(expectedContent);
            if (content != null) {
                added.removeAll(content);
            }
        }
        return new CollectionUpdate<X>(added, removed);
    }

    /**
     * The source is diffed against its own baseline, not against the target. For example, baseline
     * {a} and value {b} give added {b} and removed {a}. Added values are imploded to one best
     * match each. Removed values are exploded to every mapped counterpart, so any target value a
     * removed source value could stand for becomes a removal candidate.
     */
    @Override
    public final TranslationResult<CollectionUpdate<T>>
           translateBidirectionalTypesafe(final Collection<S> sourceBaseline, final Collection<S> sourceValue,
                                          final Collection<T> targetBaseline, final Collection<T> targetValue) {
        CollectionUpdate<S> update = loadCollectionUpdate(sourceValue, sourceBaseline);
        CollectionUpdate<T> mappedUpdate =
                new CollectionUpdate<>(mapCollection(update.getAdded(), targetValue, false),
                        mapCollection(update.getRemoved(), targetValue, true));
        // With a null target nothing is filtered, and the mapped update is returned as it is.
        if (targetValue != null) {
            Collection<T> targetCollection = targetValue;
            // need to exclude collectionvalues which are already in the target
            mappedUpdate.getAdded().removeAll(targetCollection);
            // need to keep only collectionvalues which are still present in the target
            mappedUpdate.getRemoved().retainAll(targetCollection);
        }
        return createResult(mappedUpdate);
    }

    /**
     * Collects every value that stringValue maps to, reading mappings from fromSide toward the
     * other side. The order follows the iteration order of valueMappings, and duplicates collapse.
     * The result is empty when no mapping matches.
     */
    protected final Collection<String> loadPotentialMatches(String stringValue) {
        Collection<String> potentialMatch = new LinkedHashSet<String>();
        for (ValueMapping valueMapping : valueMappings) {
            // if source is right, we match right and replace left, if source is left we match left, and replace right
            // side effect this uses same string instance as valuemappings, thus a finer translation for certain value in certain
            // context is not possible anymore.
            String match = fromSide == Side.LEFT ? valueMapping.getLeft() : valueMapping.getRight();
            String replace = fromSide == Side.RIGHT ? valueMapping.getLeft() : valueMapping.getRight();
            if (match.equals(stringValue)) {
                potentialMatch.add(replace);
            }
        }
        return potentialMatch;
    }

    /**
     * Sub algorithm for mapping the current value to the target.
     *
     * @param otherCollection
     *            the potential "other" collection, used in finding potential matches
     * @param value
     *            the stringvalue to find
     * @return "best match" for a given string value in the target system
     */
    protected final String loadBestMatch(@Nullable Collection<?> otherCollection, String value) {
        // With no mapping, the value passes through unchanged. Otherwise the first candidate wins,
        // unless a candidate is already in otherCollection. For example, mappings a→x and a→y with
        // other {y} give y. retainAll changes only the local candidate set.
        String result = value;
        Collection<String> potentialMatches = loadPotentialMatches(value);
        if (!potentialMatches.isEmpty()) {
            result = potentialMatches.iterator().next();
            if (otherCollection != null) {
                potentialMatches.retainAll(otherCollection);
                if (!potentialMatches.isEmpty()) {
                    result = potentialMatches.iterator().next();
                }
            }
        }
        return result;
    }

}
