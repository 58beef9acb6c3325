/*
 * Converts an Integer source value to its decimal text for one-way synchronization, passing null
 * through as a null result; the target value is forwarded unchanged to createUnidirectionalResult.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.translators;

import com.cydevia.synchronizer.mapping.TranslationResult;

public class IntegerToStringTranslator extends ReqIfTranslator<Integer, String, String>
{

    public IntegerToStringTranslator()
    {
        super(Integer.class, String.class);
    }

    @Override
    public TranslationResult<String> translateUnidirectionalTypesafe(Integer sourceValue, String targetValue)
    {
        if (sourceValue != null)
            return createUnidirectionalResult(sourceValue.toString(), targetValue);
        else
            return createUnidirectionalResult(null, targetValue);
    }

}
