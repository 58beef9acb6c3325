/*
 * Turns a millisecond count into a DurationTime made of whole hours plus a reduced fraction of an
 * hour. It then collapses that duration using the planning manager's day length, which comes from
 * the tracker service given at construction.
 */
package com.cydevia.synchronizer.proxy.cydevia.model;

import com.google.common.primitives.Ints;
import com.cydevia.alm.tracker.IPlanningManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.core.util.math.MathExt;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.types.duration.DurationTimeFactory;
import com.cydevia.core.util.types.duration.Fraction;

import javax.inject.Inject;

public class CydeviaDurationHelper {


	/**
	 * Milliseconds in one hour; all arithmetic here is in hours.
	 */
	private static final int HOUR_MILLIS = 3600000;

	private final IPlanningManager planningManager;

	@Inject
	public CydeviaDurationHelper(ITrackerService trackerService) {
		planningManager = trackerService.getPlanningManager();
	}

	public DurationTime loadDurationFromMillis(long millis) {
		// Ints.checkedCast throws IllegalArgumentException when the hour count exceeds int range.
		// Example: 5,400,000 ms gives whole 1 and remainder 1,800,000; dividing by their gcd of
		// 1,800,000 gives 1/2, so hours become 1 1/2.
		int whole = Ints.checkedCast(millis / HOUR_MILLIS);
		int nominator = Ints.checkedCast(millis - (whole * (long) HOUR_MILLIS));
		int gdc = MathExt.gcd(nominator, HOUR_MILLIS);
		nominator = nominator / gdc;
		int denominator = HOUR_MILLIS / gdc;
		Fraction hours;
		int fixOverflowFactor = 1;

		// scale the fraction down if its improper numerator would not fit into an int
		double overflowFactor = (whole * (long) denominator + nominator) / (double) Integer.MAX_VALUE;
		if (overflowFactor > 1) {
			// Numerator and denominator are divided by the same rounded-up factor; the whole hours
			// are left unchanged.
			fixOverflowFactor = (int) Math.ceil(overflowFactor);
		}
		hours = new Fraction(whole, nominator / fixOverflowFactor, denominator / fixOverflowFactor);

		hours.toCanonicalForm();
		DurationTime duration = DurationTimeFactory.durationTime(new Fraction(0), hours);
		duration.toCollapsedForm(getOneDayLength());
		return duration;
	}

	public long getOneDayLength() {
		return planningManager.getOneDayLength();
	}
}
