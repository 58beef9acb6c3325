package com.cydevia.synchronizer;

import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.model.TransferItem;

import java.util.Collection;

/**
 * Callbacks after batch writes. Parameter order differs: side precedes failedIds in afterCreate
 * but follows it in afterUpdate.
 */
public interface ISynchronizationHook {

	/**
	 * Called after a batch of items is created on a system.
	 * 
	 * @param sourceItems The source items from which the items were created.
	 * @param updatedItemIds The created items on the target system.
	 * @param side The side of the target system.
	 * @param failedIds The collection contains IDs of the source items which could not be created on the target system.
	 */
	public void afterCreate(Collection<TransferItem> sourceItems, Collection<TransferItem> updatedItemIds, Side side, Collection<String> failedIds);

	/**
	 * Called after a batch of items is updated on a system.
	 * 
	 * @param sourceItems The source items from which updates were performed.
	 * @param updatedItems The updated items.
	 * @param failedIds The collection contains IDs of the source items which could not be updated on the target system.
	 * @param side The side of the target system.
	 */
	public void afterUpdate(Collection<TransferItem> sourceItems, Collection<TransferItem> updatedItems, Collection<String> failedIds, Side side);

}
