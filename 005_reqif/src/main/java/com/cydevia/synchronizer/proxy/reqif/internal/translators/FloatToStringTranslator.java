/*
 * Converts a Float source value to its Float.toString text for one-way synchronization, passing
 * null through as a null result; the target value is forwarded unchanged to
 * createUnidirectionalResult.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.translators;

import com.cydevia.synchronizer.mapping.TranslationResult;

public class FloatToStringTranslator extends ReqIfTranslator<Float, String, String>
{

    public FloatToStringTranslator()
    {
        super(Float.class, String.class);
    }

    @Override
    public TranslationResult<String> translateUnidirectionalTypesafe(Float sourceValue, String targetValue)
    {
        if (sourceValue != null)
            return createUnidirectionalResult(sourceValue.toString(), targetValue);
        else
            return createUnidirectionalResult(null, targetValue);
    }

}
