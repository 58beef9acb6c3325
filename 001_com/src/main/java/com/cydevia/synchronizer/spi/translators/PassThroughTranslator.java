/*
 * Returns the source value unchanged in both directions. The bidirectional path passes sourceValue
 * as the mapped value and leaves change detection to the inherited result builders, which receive
 * the baselines and target as given.
 */
package com.cydevia.synchronizer.spi.translators;

import com.cydevia.synchronizer.mapping.TranslationResult;

public class PassThroughTranslator extends TypesafeTranslator<Object, Object, Object> {

    public PassThroughTranslator() {
        super(Object.class, Object.class);
    }

    @Override
    public TranslationResult translateUnidirectionalTypesafe(Object source, Object target) {
        return createUnidirectionalResult(source, target);
    }

    @Override
    public TranslationResult translateBidirectionalTypesafe(Object sourceBaseline, Object sourceValue,
                                                            Object targetBaseline, Object targetValue) {
        return createBidirectionalResult(sourceBaseline, sourceValue, sourceValue, targetBaseline, targetValue);
    }

}
