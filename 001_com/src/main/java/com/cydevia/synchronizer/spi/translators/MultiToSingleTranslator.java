/*
 * Turns a collection of strings into one string by taking the first element in iteration order and
 * mapping it with the injected StringValueTranslator. The unidirectional path reports a
 * modification whenever the string translator does. The bidirectional path also requires the
 * source collection to differ from its baseline. It sets the result's third flag only when, on top
 * of that, the target differs from its baseline. The static helpers getFirst and contentEquals are
 * reused by SingleToMultiTranslator.
 */
package com.cydevia.synchronizer.spi.translators;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.synchronizer.mapping.TranslationResult;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import javax.inject.Inject;

/**
 * translates from a collection of strings, to a single string.
 */
public class MultiToSingleTranslator extends TypesafeTranslator<Collection<String>, String, String> {





    private final StringValueTranslator stringValueTranslator;




    @Inject
    public MultiToSingleTranslator(StringValueTranslator stringValueTranslator) {
        super(Collection.class, String.class);
        this.stringValueTranslator = stringValueTranslator;
    }

    /**
     * accepts the first of the provided list values, a null value if empty
     */
    @Override
    public TranslationResult<String> translateBidirectionalTypesafe(Collection<String> sourceBaseline,
                                                                    Collection<String> sourceValue, String targetBaseline,
                                                                    String targetValue) {
        // contentEquals returns true when the two collections hold different element sets, so
        // sourceModified is true when the source changed; null counts as empty, so null and []
        // give false.
        boolean sourceModified = contentEquals(sourceBaseline, sourceValue);
        TranslationResult<String> mappedValue = getMappedValue(sourceValue, targetValue);
        return new TranslationResult<String>(mappedValue.getResultValue(), mappedValue.isModification() && sourceModified,
                sourceModified && mappedValue.isModification() && !ObjectUtils.equalsWithNull(targetBaseline, targetValue));
    }

    @Override
    public TranslationResult<String> translateUnidirectionalTypesafe(Collection<String> sourceValue, String targetValue) {
        TranslationResult<String> mapped = getMappedValue(sourceValue, targetValue);
        return new TranslationResult<String>(mapped.getResultValue(), mapped.isModification(), false);
    }

    private TranslationResult<String> getMappedValue(Collection<String> value, String targetValue) {
        String firstValue = getFirst(value);
        return stringValueTranslator.translateUnidirectional(firstValue, targetValue);
    }

    public static String getFirst(Collection<String> value) {
        Collection<String> empty = Collections.emptySet();
        Iterator<String> iter = value == null ? empty.iterator() : value.iterator();
        // Null and empty collections both give null; a list gives its first element, while an
        // unordered set gives whichever element its iterator yields first.
        return iter.hasNext() ? iter.next() : null;
    }

    public static boolean contentEquals(Collection<String> c1, Collection<String> c2) {
        Collection<String> empty = Collections.emptySet();
        Collection<String> compareableSourceBaseline = c1 == null ? empty : new HashSet<String>(c1);
        Collection<String> compareableSource = c2 == null ? empty : new HashSet<String>(c2);
        return !compareableSourceBaseline.equals(compareableSource);
    }

}
