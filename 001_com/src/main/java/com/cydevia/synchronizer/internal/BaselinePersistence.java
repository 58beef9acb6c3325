/*
 * Keeps per-item baselines, the last synchronized field values, in two caller-supplied maps keyed
 * by item id, one map per side, and serves them back through loadBaseline. After a create or
 * update, the source items' values go into the source side's map, cut down to the source fields.
 * The mapped items' values go into the target side's map, merged field by field by copyToBaseline.
 * An update run must call afterUpdate for the right side before the left side on the same thread,
 * because the left call reuses the right call's mapped items, which are kept in a ThreadLocal.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.IBaselineProvider;
import com.cydevia.synchronizer.ISynchronizationHook;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.model.TransferItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class stores and provides baselines in a map. The maps are created by
 * the owner.<br>
 * The items mapped to the right side are kept in a ThreadLocal:
 * <ul>
 * <li>afterUpdate for the right side stores the mapped items in mappedRight</li>
 * <li>afterUpdate for the left side applies the stored mappedRight items to the
 * baseline of the other side</li>
 * </ul>
 */
public class BaselinePersistence implements IBaselineProvider, ISynchronizationHook {

	/**
	 * Holds the items mapped by the right-side afterUpdate of the current thread for the later
	 * left-side call; on a thread without a prior right-side call it holds null.
	 */
	private ThreadLocal<Collection<TransferItem>> mappedRight = new ThreadLocal<Collection<TransferItem>>();
	private final Map<String, Map<String, Object>> leftBaseline;
	private final Map<String, Map<String, Object>> rightBaseline;

	@Inject
	@Singleton
	public BaselinePersistence(Map<String, Map<String, Object>> leftBaseline,
			Map<String, Map<String, Object>> rightBaseline) {
		this.leftBaseline = leftBaseline;
		this.rightBaseline = rightBaseline;
	}

	@Override
	public void afterCreate(Collection<TransferItem> transferItems, Collection<TransferItem> sourceItems,
			Side targetSide,
			Collection<String> sourceFields) {
		updateBaselines(transferItems, sourceItems, targetSide, sourceFields);
	}

	private void updateBaselines(Collection<TransferItem> mappedItems, Collection<TransferItem> sourceItems,
			Side targetSide,
			Collection<String> sourceFields) {
		// Source values belong to the side opposite the target, so the other side's map is updated
		// first; the mapped values then go into the target side's map.
		updateSourceBaseline(sourceItems, targetSide.getOtherSide(), sourceFields);
		updateMappedBaseline(mappedItems, targetSide);
	}

	private void updateSourceBaseline(Collection<TransferItem> sourceItems, Side targetSide,
			Collection<String> sourceFields) {
		Map<String, Map<String, Object>> sourceData = getData(targetSide);
		for (TransferItem transferItem : sourceItems) {
			Map<String, Object> baselienData = transferItem.getValues();
			// retainAll on a key set removes from the map returned by getValues every entry whose
			// field is not in sourceFields, so only the listed source fields reach the baseline.
			baselienData.keySet().retainAll(sourceFields);
			updateBaselineItem(sourceData, transferItem.getId(), baselienData, true);
		}
	}

	private void updateMappedBaseline(Collection<TransferItem> transferItems, Side targetSide) {
		Map<String, Map<String, Object>> targetData = getData(targetSide);
		for (TransferItem transferItem : transferItems) {
			updateBaseline(targetData, transferItem, true);
		}
	}

	private void updateBaseline(Map<String, Map<String, Object>> data, TransferItem transferItem,
			boolean isTargetData) {
		String key = isTargetData ? transferItem.getId() : transferItem.getId();
		Map<String, Object> newBaseline = transferItem.getValues();
		updateBaselineItem(data, key, newBaseline, false);
	}

	private void updateBaselineItem(Map<String, Map<String, Object>> data, String key,
			Map<String, Object> newBaseline,
			boolean isReadData) {
		// A missing baseline starts as an empty map, so the first update for an id stores just the
		// copied fields; an existing baseline keeps any field the new values do not mention.
		Map<String, Object> baseline = data.get(key);
		if (baseline == null) {
			baseline = new HashMap<String, Object>();
		}
		copyToBaseline(newBaseline, baseline, isReadData);
		data.put(key, baseline);
	}

	public void copyToBaseline(Map<String, Object> source, Map<String, Object> target, boolean isReadData) {
		Collection<Map.Entry<String, Object>> entries = source.entrySet();
		for (Map.Entry<String, Object> newEntry : entries) {
			String valueKey = newEntry.getKey();
			Object value = newEntry.getValue();
			// A CollectionUpdate is applied to the value already stored for that field instead of
			// replacing it.
			if (value instanceof CollectionUpdate) {
				CollectionUpdate<?> collectionUpdate = (CollectionUpdate<?>) value;
				target.put(valueKey, collectionUpdate.applyTo(target.get(valueKey)));
			} else {
				// Plain collections are copied into a new HashSet, so the baseline ignores order
				// and duplicates: a list [a, a, b] is stored as {a, b}.
				if (value instanceof Collection<?>) {
					target.put(valueKey, new HashSet<Object>((Collection<?>) value));
				} else {
					// Any other value, null included, is stored as it is.
					target.put(valueKey, value);
				}
			}
		}
	}

	private synchronized Map<String, Map<String, Object>> getData(Side side) {
		return side == Side.LEFT ? leftBaseline : rightBaseline;
	}

	@Override
	public void afterUpdate(Collection<TransferItem> mappedItems, Collection<TransferItem> sourceItems,
			Collection<String> sourceFields, Side targetSide) {
		updateBaselines(mappedItems, sourceItems, targetSide, sourceFields);
		// The right-side call only records its mapped items; the matching left-side call on the
		// same thread applies them.
		if (targetSide == Side.RIGHT) {
			mappedRight.set(mappedItems);
		} else {
			Collection<TransferItem> mappedRight = this.mappedRight.get();
			// A left-side update with no recorded right-side items on this thread fails with
			// SynchronizationException.
			if (mappedRight == null) {
				throw new SynchronizationException(
						"Internal Error: afterUpdate was not called for right side in this run.");
			}
			updateMappedBaseline(mappedRight, targetSide.getOtherSide());
		}
	}

	@Override
	public Map<String, Object> loadBaseline(String id, Side side) {
		Map<String, Map<String, Object>> data = getData(side);
		// Returns null when no baseline has been stored for this id on that side.
		return data.get(id);
	}

}
