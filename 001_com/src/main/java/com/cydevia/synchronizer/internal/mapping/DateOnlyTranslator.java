/*
 * Translates dates between sides while dropping the time of day, keeping year, month and day of
 * month as seen in the JVM's default time zone.
 */
package com.cydevia.synchronizer.internal.mapping;

import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.spi.translators.TypesafeTranslator;

import java.util.Calendar;
import java.util.Date;

public class DateOnlyTranslator extends TypesafeTranslator<Date, Date, Date> {

	public DateOnlyTranslator() {
		super(Date.class, Date.class);
	}

	@Override
	public TranslationResult<Date> translateBidirectionalTypesafe(final Date leftBaseline, final Date leftValue,
			final Date rightBaseline, final Date rightValue) {
		// Only the left value is truncated; the baselines and the right value pass through
		// unchanged.
		return createBidirectionalResult(leftBaseline, leftValue, getDateOnly(leftValue), rightBaseline, rightValue);
	}

	@Override
	public TranslationResult<Date> translateUnidirectionalTypesafe(final Date from, final Date to) {
		return createUnidirectionalResult(getDateOnly(from), to);
	}

	/**
	 * Null stays null; otherwise 14:30 on a given day becomes midnight of that same day.
	 */
	private Date getDateOnly(final Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		Calendar calUpdated = Calendar.getInstance();
		// Clear all fields so the time of day stays at zero
		calUpdated.clear();
		// Copy only year, month and day of month
		calUpdated.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		return calUpdated.getTime();
	}

}
