/*
 * Writes one warning per conflict resolved by overwriting a field, naming both fields and the ids
 * of the left and right items set by the latest call to current, which must come before any
 * reportConflict.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.IConflictLog;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.model.Side;

public class ConflictLog implements IConflictLog {

	private ILogger logger;
	private String currentLeftItemId;
	private String currentRightItemId;

	public ConflictLog(ILogger logger) {
		this.logger = logger;
	}

	@Override
	public void current(String leftItemId, String rightItemId) {
		this.currentLeftItemId = leftItemId;
		currentRightItemId = rightItemId;
	}

	@Override
	public void reportConflict(String fromField, String toField, Side fromSide) {
		// Both ids must have been set by current; otherwise reporting fails with
		// IllegalStateException.
		if (currentLeftItemId == null || currentRightItemId == null) {
			throw new IllegalStateException("Don't know which item is processed.");
		}
		// With fromSide LEFT the value came from the left item and overwrote the right one; with
		// RIGHT the two roles swap.
		String fromId = fromSide == Side.LEFT ? currentLeftItemId : currentRightItemId;
		String toId = fromSide == Side.RIGHT ? currentLeftItemId : currentRightItemId;
		logger.warn(String.format(
				"Conflict detected: Attribute '%s' of item '%s' was overwirtten with content of attribute '%s' of item '%s' to resolve conflict.",
				toField, toId, fromField, fromId));
	}

}
