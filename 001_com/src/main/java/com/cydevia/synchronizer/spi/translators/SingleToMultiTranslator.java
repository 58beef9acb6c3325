package com.cydevia.synchronizer.spi.translators;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.model.CollectionUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.inject.Inject;

/**
 * Translates from a single string value to a collection of string values, by adding the single to the other collection.
 * 
 * This assumes the single value to be an absolute value, that is the string should be added in the target collection.
 */
public class SingleToMultiTranslator extends TypesafeTranslator<String, Collection<String>, CollectionUpdate<String>> {

    private final StringValueTranslator stringValueTranslator;

    @Inject
    public SingleToMultiTranslator(StringValueTranslator stringValueTranslator) {
        // The source is checked only as Object. The target must be a collection.
        super(Object.class, Collection.class);
        this.stringValueTranslator = stringValueTranslator;
    }

    @Override
    public TranslationResult<CollectionUpdate<String>> translateBidirectionalTypesafe(String sourceBaseline, String sourceValue,
                                                                                      Collection<String> targetBaseline,
                                                                                      Collection<String> targetValue) {
        boolean sourceModified = !ObjectUtils.equalsWithNull(sourceBaseline, sourceValue);
        // contentEquals returns true when the target contents differ from the baseline, ignoring
        // order and duplicates.
        boolean targetModified = MultiToSingleTranslator.contentEquals(targetBaseline, targetValue);

        // An unchanged source gives an empty update, as the collection translators do, so a change
        // of the target is not undone.
        CollectionUpdate<String> mapped = sourceModified ? getMapped(sourceValue, targetValue) : new CollectionUpdate<String>(null, null);

        // A modification requires a changed source and a non-empty update. The last flag also
        // requires that the target changed since its baseline.
        return new TranslationResult<CollectionUpdate<String>>(mapped,
                sourceModified && !mapped.isEmpty(), !mapped.isEmpty() && targetModified);
    }

    @Override
    public TranslationResult<CollectionUpdate<String>> translateUnidirectionalTypesafe(String sourceValue,
                                                                                       Collection<String> targetValue) {
        CollectionUpdate<String> mapped = getMapped(sourceValue, targetValue);
        return new TranslationResult<CollectionUpdate<String>>(mapped, !mapped.isEmpty(), false);
    }

    /**
     * Treats the single value as the whole wanted content of the target. For example, target [a,
     * b] with mapped b gives removed [a] and nothing added. With mapped c it gives removed [a, b]
     * and added [c]. If both the mapped value and the target are null, the update is empty.
     */
    private CollectionUpdate<String> getMapped(String sourceValue, Collection<String> targetValue) {
        // The first target element serves as the hint for choosing among mappings.
        String targetString = MultiToSingleTranslator.getFirst(targetValue);

        String mappedString = stringValueTranslator.translateUnidirectional(sourceValue, targetString).getResultValue();
        Collection<String> added = Collections.emptyList();
        Collection<String> removed = Collections.emptyList();
        if (mappedString != null && targetValue == null) {
            // create
            added = Collections.singleton(mappedString);
        } else if (mappedString == null && targetValue != null) {
            // removing
            removed = targetValue;
        } else if (mappedString != null && targetValue != null) {
            // update
            removed = new ArrayList<String>(targetValue);
            if (targetValue.contains(mappedString)) {
                // every occurrence of the mapped value is kept
                removed.removeAll(Collections.singleton(mappedString));
            } else {
                added = Collections.singleton(mappedString);
            }
        }
        return new CollectionUpdate<String>(added, removed);
    }

}
