package com.cydevia.synchronizer.proxy.hpalm;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.model.CreateResult;
import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.ItemKey;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.hpalm.connector.HpAlmConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.jetbrains.annotations.NotNull;

/**
 * Helps with calculating correct position updates for hierarchical updates.
 */
class HierarchyHandler {
	private final HpAlmProxy hpAlmProxy;
	/**
	 * Cache of existing parent item to children map.
	 */
	private final Map<String, List<TransferItem>> parentToChildrenMap;
	/**
	 * Cache of actual item positions.
	 */
	private final Map<String, Integer> actualPositions;
	/**
	 * Cache of hierarchy updates. Keys to which record updates should be written.
	 */
	private final Map<ItemKey, TransferItem> hierarchyUpdateMap;
	/**
	 * List of updates.
	 */
	private final List<TransferItem> hierarchyUpdateList;
	/**
	 * Those items which are waiting for a reference id from the foreign parent.
	 */
	private final Map<ItemKey, List<TransferItem>> foreignParentHierarchyUpdates;
	/**
	 * A map from foreign item ids to the ids of the created items.
	 */
    private final Map<String, String> foreignIdMap;
	private final int rootId;
	@NotNull
	private final ILogger log;

	/**
	 * A null parent is replaced by the root key, so every tracked update has a parent key. Updates
	 * under a foreign parent are grouped by that key so their hierarchy can be rewritten once the
	 * parent is created.
	 */
	public HierarchyHandler(@NotNull HpAlmProxy hpAlmProxy, @NotNull List<TransferItem> updates, int rootId, @NotNull ILogger log) {
		this.hpAlmProxy = hpAlmProxy;
	    this.parentToChildrenMap = new HashMap<String, List<TransferItem>>();
        this.actualPositions = new HashMap<String, Integer>();
		this.hierarchyUpdateMap = new HashMap<ItemKey, TransferItem>();
        this.foreignParentHierarchyUpdates = new HashMap<ItemKey, List<TransferItem>>();
		this.rootId = rootId;
		this.foreignIdMap = new HashMap<String, String>();
		this.log = log;
		this.hierarchyUpdateList = new ArrayList<TransferItem>(updates.size());

		for (TransferItem transferItem : updates) {
			Hierarchy hierarchy = transferItem.getHierarchy();
			if (hierarchy != null) {
			    ItemKey parentKey = hierarchy.getParentKey();
			    transferItem.put("hierarchy", createHierarchy(parentKey, hierarchy.getPosition()));

				hierarchyUpdateMap.put(transferItem.getKey(), transferItem);
				hierarchyUpdateList.add(transferItem);

				if (parentKey != null && parentKey.isForeign) {
					List<TransferItem> siblings = foreignParentHierarchyUpdates.get(parentKey);
					if (siblings == null) {
						siblings = new LinkedList<TransferItem>();
						foreignParentHierarchyUpdates.put(parentKey, siblings);
					}
					siblings.add(transferItem);
				}
			}
		}
	}

	/**
	 * Call this after create results have been tracked so foreign parents can be resolved. Every
	 * sibling list must be loaded before positions are fixed.
	 */
	public List<TransferItem> loadPositionUpdates() {
		for (TransferItem transferItem : hierarchyUpdateList) {
			addUpdate(transferItem);
		}
		return fixPositions();
	}

    /**
     * If the synchronized item hierarchy is within the foreign item reference,
     * the hierarchy should be {@code null} and error should be returned.
     * @return error of failed update validation or {@code null} if valid
     */
    public String validate(TransferItem item) {
        Hierarchy hierarchy = item.getHierarchy();
        if (hierarchy == null) {
            return null;
        }
        // The update is dropped from the list and the map so loadPositionUpdates never positions
        // an item whose parent does not exist.
        if (hierarchy.getParentKey().isForeign) {
            // parent has not been created, so the hierarchy cannot be set
            hierarchyUpdateList.remove(item);
            hierarchyUpdateMap.remove(item.getKey());
            item.getValues().remove("hierarchy");
            return "Unresolved foreign parent id " + hierarchy.getParentItemId() + ".";
        }
        return null;
    }

	public void trackUpdateResult(ItemKey key, UpdateResult result) {
		// && binds tighter than ||: the update counts as failed if it errored with no field list,
		// or if "hierarchy" failed. In that case no created id is recorded and children under it
		// stay unresolved.
		if (result.hasError() && result.getFailedFields().isEmpty()
				|| result.getFailedFields().contains("hierarchy")) {
			log.warn("(Hierarchy) Update failed: " + result.getError());
		} else if (result instanceof CreateResult) {
			CreateResult createResult = (CreateResult) result;
			String createdId = createResult.getCreatedId();
            // allow for looking up newly created entities when the parent key was foreign
			foreignIdMap.put(key.id, createdId);

			/*
			 * Update hierarchy map as well (in case the key is not local and therefore was
			 * mapped to something else than ID)
			 */
			TransferItem hierarchyUpdate = hierarchyUpdateMap.get(key);
			if (hierarchyUpdate != null) {
				// setId changes the item's key, so it is stored again under the new key. The entry
				// under the old key is kept.
				hierarchyUpdate.setId(createdId);
				hierarchyUpdateMap.put(hierarchyUpdate.getKey(), hierarchyUpdate);
			}

            // update references from children items
			Collection<TransferItem> children = foreignParentHierarchyUpdates.get(key);
			if (children != null) {
				log.debug("Updating references from children: " + children);
				for (TransferItem child : children) {
					Hierarchy hierarchy = child.getHierarchy();
                    child.setHierarchy(new Hierarchy(createdId, hierarchy.getPosition()));
				}
                return;
			}
		}
	}

	private void addUpdate(TransferItem item) {
	    Hierarchy hierarchy = item.getHierarchy();
		if (hierarchy == null) {
			return;
		}

	    ItemKey parentKey = hierarchy.getParentKey();
	    String parentId;
	    if (parentKey == null) {
	        parentId = null;
		} else if (parentKey.isForeign) {
		    parentId = foreignIdMap.get(parentKey.id);
            if (parentId == null) {
                log.error("Parent ID of " + item.getKey() + " was not resolved.");
                return;
            }
	        item.setHierarchy(new Hierarchy(parentId, hierarchy.getPosition()));
		} else {
		    parentId = parentKey.id;
		}
		// Sibling lists are loaded once per parent and cached. actualPositions records server
		// positions before any reordering.
		List<TransferItem> siblings = parentToChildrenMap.get(parentId);

		if (siblings == null) {
			log.debug("Loading children of " + parentId);

			if (parentId == null) {
				siblings = hpAlmProxy.loadTransferItems(
						hpAlmProxy.connector.getEntities("{parent-id[0]}"),
						Collections.singletonList("hierarchy"));
			} else if (parentKey.isForeign) {
				/* The parent was created during this synchronization, so it has no
				 * existing children to load.
				 */
				siblings = new ArrayList<TransferItem>();
			} else {
				// Server queries filter by internal id, not by the transfer item id.
				String filter = "{parent-id[" + HpAlmConnector.convertToInternalId(parentId) + "]}";
				siblings = hpAlmProxy.loadTransferItems(
						hpAlmProxy.connector.getEntities(filter),
						Collections.singletonList("hierarchy"));
			}
			log.debug(siblings);

			parentToChildrenMap.put(parentId, siblings);
			for (TransferItem transferItem : siblings) {
				actualPositions.put(transferItem.getKey().id, transferItem.getHierarchy().getPosition());
			}
		}
	}

	/**
	 * All moved items are removed before any is reinserted, so target positions count only the
	 * siblings that stay. Reinsertion follows update order, so an earlier insert can shift a later
	 * one.
	 */
	private List<TransferItem> fixPositions() {
		removeUpdated();
		reinsertUpdates();

		// Now the siblings should correctly order all previous siblings, new items and also position updates
		return checkPositions();
	}

	/**
	 * Only items with a known server position are compared. Unchanged siblings pushed along by an
	 * insert are reported too. Inserting x at 0 into [a,b] moves a from 0 to 1 and b from 1 to 2,
	 * so both are returned.
	 */
	private List<TransferItem> checkPositions() {
		List<TransferItem> positionUpdates = new LinkedList<TransferItem>();
		for (Entry<String, List<TransferItem>> entry : parentToChildrenMap.entrySet()) {
			List<TransferItem> siblings = entry.getValue();

			/*
			 * Even position updates have to be propagated to the server
			 */
			for (int expectedPosition = 0; expectedPosition < siblings.size(); expectedPosition++) {
				TransferItem sibbling = siblings.get(expectedPosition);
				ItemKey key = sibbling.getKey();
				if (key.isForeign) {
					log.warn("Encountered item with unresolved foreign key: " + key);
				} else {
					String sibblingId = sibbling.getId();
					if (actualPositions.containsKey(sibblingId)) {
						int actualPosition = actualPositions.get(sibblingId);
						if (actualPosition != expectedPosition) {
							sibbling.setHierarchy(
									createHierarchy(sibbling.getHierarchy().getParentKey(), expectedPosition));
							positionUpdates.add(sibbling);
						}
					}
				}
			}
		}

		return positionUpdates;
	}

	private void removeUpdated() {
		for (TransferItem update : hierarchyUpdateList) {
		    Hierarchy hierarchy = update.getHierarchy();
			if (hierarchy == null) {
				continue;
			}

			Collection<TransferItem> siblings = parentToChildrenMap.get(hierarchy.getParentKey().id);

			boolean found = false;
			for (Iterator<TransferItem> iter = siblings.iterator(); iter.hasNext();) {
				TransferItem candidate = iter.next();
				if (candidate.getKey().equals(update.getKey())) {
					iter.remove();
					found = true;
					break;
				}
			}

			// An item not currently under its target parent is only logged here and is still
			// inserted by reinsertUpdates.
			if (!found) {
				log.warn("Unexpected error fixing position: " + update.getKey()
						+ " not found as child of expected parent item.");
			}
		}
	}

	/**
	 * Add each item on its defined position and propagate the position by insterting the defined number to the parent's list
	 */
	private void reinsertUpdates() {
		for (TransferItem update : hierarchyUpdateList) {
		    Hierarchy hierarchy = update.getHierarchy();
			List<TransferItem> siblings = parentToChildrenMap.get(hierarchy.getParentKey().id);
			int position = hierarchy.getPosition();

			if (position <= siblings.size()) {
				siblings.add(position, update);
			} else {
				log.warn("Tried to insert item " + update.getKey() + " at invalid position " + position);
				// A position past the end of the list appends the item last.
				siblings.add(siblings.size(), update);
			}
		}
	}

	private Hierarchy createHierarchy(ItemKey parentKey, int position) {
	    // A null parent means a child of the root item, keyed locally by rootId.
	    ItemKey key = (parentKey == null) ? new ItemKey(String.valueOf(rootId), false) : parentKey;
	    return Hierarchy.withParentKey(key, position);
	}

}
