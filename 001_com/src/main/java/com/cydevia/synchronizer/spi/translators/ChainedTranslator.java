/*
 * Translates a value in two hops through an intermediate type. Both methods first run the reverse
 * translator over the current target value to express it in the intermediate type. They pass that,
 * with the source, as the target hint to the first translator, then feed the first result and the
 * real target to the next translator. Only the final value goes into the returned result; the
 * flags of the inner results are dropped.
 */
package com.cydevia.synchronizer.spi.translators;

import com.cydevia.synchronizer.mapping.ITranslator;
import com.cydevia.synchronizer.mapping.TranslationResult;

public final class ChainedTranslator<S, T> extends TypesafeTranslator<S, T, T> {

    private final ITranslator<?> translator;
    private final ITranslator<T> nextTranslator;
    private final ITranslator<?> reverseTranslator;







    public ChainedTranslator(ITranslator<?> translator, ITranslator<T> nextTranslator, ITranslator<?> reverseTranslator) {
        super(Object.class, Object.class);
        this.translator = translator;
        this.nextTranslator = nextTranslator;
        this.reverseTranslator = reverseTranslator;
    }

    @Override
    public TranslationResult<T> translateBidirectionalTypesafe(S sourceBaseline, S sourceValue, T targetBaseline, T targetValue) {
        // The reverse translation gets a null target, so it maps the target value with no hint;
        // its result serves only as the target hint for the first hop.
        Object translatedTarget = reverseTranslator.translateUnidirectional(targetValue, null).getResultValue();
        Object firstTranslationResult = translator.translateUnidirectional(sourceValue, translatedTarget).getResultValue();
        T nextTranslationResult = nextTranslator.translateUnidirectional(firstTranslationResult, targetValue).getResultValue();
        return this
                .createBidirectionalResult(sourceBaseline, sourceValue, nextTranslationResult, targetBaseline, targetValue);
    }

    @Override
    public TranslationResult<T> translateUnidirectionalTypesafe(S sourceValue, T targetValue) {
        Object firstTarget = reverseTranslator.translateUnidirectional(targetValue, null).getResultValue();
        Object firstResult = translator.translateUnidirectional(sourceValue, firstTarget).getResultValue();
        T result = nextTranslator.translateUnidirectional(firstResult, targetValue).getResultValue();
        return this.createUnidirectionalResult(result, targetValue);
    }



}
