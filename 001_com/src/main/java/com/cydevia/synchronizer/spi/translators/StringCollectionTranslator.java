/*
 * Maps each string of a collection through the value mappings into an insertion-ordered set. In
 * explode mode a value becomes every mapped replacement, or stays itself if none exists. Otherwise
 * it becomes the single best match, preferring a replacement already present in the other
 * collection.
 */
package com.cydevia.synchronizer.spi.translators;

import com.google.inject.assistedinject.Assisted;
import com.cydevia.synchronizer.mapping.ValueMapping;
import com.cydevia.synchronizer.model.Side;

import java.util.Collection;
import java.util.LinkedHashSet;

import javax.inject.Inject;

/**
 * this assumes identical types on both sides. (aka string to string)
 *
 */
public final class StringCollectionTranslator extends AbstractCollectionTranslator<String, String> {

    @Inject
    public StringCollectionTranslator(@Assisted Collection<ValueMapping> valueMappings, @Assisted Side fromSide) {
        super(valueMappings, fromSide);
    }

    @Override
    protected Collection<String> mapCollection(final Collection<String> sourceValue, final Collection<String> otherValue,
                                               boolean explode) {
        // A LinkedHashSet collapses duplicates, so two source values mapping to the same
        // replacement yield one entry, and a null source yields an empty set rather than null.
        Collection<String> resultCollection = new LinkedHashSet<String>();
        if (sourceValue != null) {
            for (String string : sourceValue) {
                if (explode) {
                    Collection<String> matches = loadPotentialMatches(string);
                    if (matches.isEmpty()) {
                        resultCollection.add(string);
                    } else {
                        resultCollection.addAll(matches);
                    }
                } else {
                    resultCollection.add(loadBestMatch(otherValue, string));
                }
            }
            return resultCollection;
        }
        return resultCollection;
    }
}
