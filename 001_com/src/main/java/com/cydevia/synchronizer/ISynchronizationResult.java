/*
 * Exposes one side's outcome of a synchronization task: the update operations performed, the
 * unchanged items and the source items.
 */
package com.cydevia.synchronizer;

import com.cydevia.synchronizer.model.TransferItem;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface ISynchronizationResult {

	@NotNull
	public Collection<IUpdateOperation> getUpdates();

	@NotNull
	public Collection<TransferItem> getUnchanged();

	@NotNull
	public Collection<TransferItem> getSourceItems();
}
