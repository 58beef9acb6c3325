/*
 * Translates a source field value into a target value, either one way or using both sides'
 * previous values.
 */
package com.cydevia.synchronizer.mapping;

public interface ITranslator<R>
{
    TranslationResult<R> translateUnidirectional(Object sourceValue, Object targetValue);
    
    TranslationResult<R> translateBidirectional(Object sourceValue, Object targetValue, Object oldSourceValue, Object oldTargetValue);
}
