package com.cydevia.synchronizer.spi.translators;

import com.google.inject.assistedinject.Assisted;
import com.cydevia.synchronizer.mapping.ValueMapping;
import com.cydevia.synchronizer.model.Side;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * this assumes identical types on both sides. (aka string to string)
 *
 */
public class StringValueTranslator extends AbstractStringTranslator {
    private Side from;
    private Collection<ValueMapping> valueMappings = new HashSet<ValueMapping>();

    @Inject
    public StringValueTranslator(@Assisted Side from,
                                 @Assisted Collection<ValueMapping> valueMappings) {
        this.from = from;
        this.valueMappings = valueMappings;
    }

    @Override
    protected String mapValue(@Nullable String stringValue, @Nullable String targetValue) {
        stringValue = stringValue == null ? null : stringValue.trim();
        targetValue = targetValue == null ? null : targetValue.trim();

        String result = stringValue;
        Collection<String> potentialMatches = loadPotentialMatches(stringValue, from);

        if (potentialMatches.contains(targetValue)) {
            result = targetValue;
        } else if (potentialMatches.size() > 0) {
            result = potentialMatches.iterator().next();
        }

        return result;
    }

    /**
     * Reads mappings from the given side toward the other one. A null stringValue never matches,
     * so it yields an empty set.
     */
    private Collection<String> loadPotentialMatches(@Nullable String stringValue, @NotNull Side from) {
        Collection<String> potentialMatch = new LinkedHashSet<String>();
        for (ValueMapping valueMapping : valueMappings) {
            // if source is right, we match right and replace left, if source is left we match left, and replace right
            // side effect this uses same string instance as valuemappings, thus a finer translation for certain value in certain
            // context is not possible anymore.
            String match = from == Side.LEFT ? valueMapping.getLeft() : valueMapping.getRight();
            String replace = from == Side.RIGHT ? valueMapping.getLeft() : valueMapping.getRight();
            if (match.equals(stringValue)) {
                potentialMatch.add(replace);
            }
        }
        return potentialMatch;
    }

}
