/*
 * Passes dates between sides unchanged, time of day included, by handing the received values
 * straight to the base class result builders.
 */
package com.cydevia.synchronizer.internal.mapping;

import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.spi.translators.TypesafeTranslator;

import java.util.Date;

public class DateTimeTranslator extends TypesafeTranslator<Date, Date, Date> {

	public DateTimeTranslator() {
		super(Date.class, Date.class);
	}

	@Override
	public TranslationResult<Date> translateBidirectionalTypesafe(final Date leftBaseline, final Date leftValue,
			final Date rightBaseline, final Date rightValue) {
		// The left value itself serves as the translated value, with no truncation.
		return createBidirectionalResult(leftBaseline, leftValue, leftValue, rightBaseline, rightValue);
	}

	@Override
	public TranslationResult<Date> translateUnidirectionalTypesafe(final Date from, final Date to) {
		return createUnidirectionalResult(from, to);
	}

}
