/*
 * Pairs a source item with the content written to the target and that update's result.
 */
package com.cydevia.synchronizer;

import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;

import org.jetbrains.annotations.NotNull;

public interface IUpdateOperation {
	@NotNull TransferItem getSourceItem();
	@NotNull TransferItem getContent();
	@NotNull UpdateResult getResult();
}
