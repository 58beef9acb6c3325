/*
 * Base for ReqIF translators that supply only one-way translation; the raw Class casts let the
 * constructor accept any source and target class for the generic TypesafeTranslator.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.translators;

import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.spi.translators.TypesafeTranslator;

public abstract class ReqIfTranslator<S, T, R> extends TypesafeTranslator<S, T, R>
{
	public ReqIfTranslator(final Class<?> sourceType, final Class<?> targetType)
	{
	    super((Class)sourceType, (Class)targetType);
	}
    public TranslationResult<R> translateBidirectionalTypesafe(S sourceBaseline, S sourceValue, T targetBaseline, T targetValue)
    {
        // Two-way translation is not supported.
        return null;
    }
}
