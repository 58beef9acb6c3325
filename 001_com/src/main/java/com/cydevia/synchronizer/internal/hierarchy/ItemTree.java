/*
 * Builds a tree of items from each item's "hierarchy" value, then lets callers move or add nodes
 * while refusing changes under parents whose children were marked modified. The constructor puts
 * each node into its parent's child list at the reported position, fills gaps with null entries,
 * and drops nodes whose parent was never placed. Every node is registered in one key-to-node map,
 * with the null key for the root. markModified on a child blocks its parent; addNode checks that
 * flag before moving anything, and reinsert renumbers positions.
 */
package com.cydevia.synchronizer.internal.hierarchy;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.ItemKey;
import com.cydevia.synchronizer.model.TransferItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ItemTree implements Cloneable {

	private final ILogger logger;
	private final Map<ItemKey, Node> nodeMap;
	private final Node root;

	public class Node implements Cloneable {

		private final ItemKey key;

		/**
		 * Children in position order; a null entry marks a position no item reported and stays
		 * until removeUnknownChildren drops it.
		 */
		private final List<Node> children;

		private Node parent;

		/**
		 * -1 means the node has not been placed under a parent yet; insert relies on this to
		 * refuse a second placement.
		 */
		private int position = -1;

		/**
		 * Set on this node when any child calls markModified; addNode refuses moves into or out of
		 * a blocked parent.
		 */
		private boolean blocked = false;

		private boolean modified;

		private Node(ItemKey key) {
			this.key = key;
			this.children = new ArrayList<Node>();
		}

		/**
		 * Deep copy: each copied node registers itself in the enclosing tree's map and recurses
		 * into its children, so the new tree shares no nodes with the source; null gaps stay gaps.
		 */
		private Node(Node source) {
			this.key = source.key;
			nodeMap.put(this.key, this);
			this.children = new ArrayList<Node>();
			for (Node sourceChild : source.children) {
				if (sourceChild != null) {
					Node clonedChild = new Node(sourceChild);
					clonedChild.parent = this;
					this.children.add(clonedChild);
				} else {
					this.children.add(null);
				}
			}
			this.position = source.position;
			this.blocked = source.blocked;
			this.modified = source.modified;

		}

		public String getId() {
			return key == null ? null : key.id;
		}

		public ItemKey getKey() {
			return key;
		}

		public boolean isIdForeign() {
			return key == null ? false : key.isForeign;
		}

		public List<Node> getChildren() {
			return this.children;
		}

		public int countUnknownChildren() {
			return processUnknownChildren(false);
		}

		/**
		 * Counts null gaps; when removing, each surviving child's position drops by the gaps
		 * before it, e.g. [A, null, B] becomes [A, B] and B goes from 2 to 1.
		 */
		private int processUnknownChildren(boolean remove) {
			int count = 0;
			for (Iterator<Node> iter = children.iterator(); iter.hasNext();) {
				Node child = iter.next();
				if (child == null) {
					count++;
					if (remove) {
						logger.debug("Remove unknown from " + this);
						iter.remove();
					}
				} else if (remove) {
					child.position -= count;
				}
			}
			return count;
		}

		public void removeUnknownChildren() {
			processUnknownChildren(true);
		}

		public int getPosition() {
			return this.position;
		}

		public Node getParent() {
			return this.parent;
		}

		public void markModified() {
			this.modified = true;
			if (parent != null) {
				parent.blocked = true;
			}
		}

		public boolean areChildrenModified() {
			return blocked;
		}

		public boolean isModified() {
			return modified;
		}

		/**
		 * Returns true when the node ends up at the requested place. Three cases: the node has
		 * another parent (move), it has no parent and a foreign key (new), or anything else
		 * (reorder within this parent).
		 */
		public boolean addNode(Node node, int position) {

			boolean success = false;
			Node oldParent = node == null ? null : node.getParent();
			boolean parentChanged = oldParent != null && oldParent != this;
			boolean isNew = oldParent == null && node != null && node.key.isForeign;
			if (parentChanged) {
				if (oldParent.areChildrenModified()) {
					logger.info("Can't move item " + node.key + " because children of old parent " + oldParent.key
							+ " were modified.");
				} else if (areChildrenModified()) {
					logger.info("Can't move item " + node.key + " because children of new parent " + this.key
							+ " were modified.");
				} else {
					oldParent.children.remove(node);
					reinsert(node, position);
					success = true;
				}

			} else if (isNew) {
				// A blocked parent still takes a new node, but only as its last child, and the
				// call returns false.
				if (areChildrenModified()) {
					logger.info("Can't add item " + node.key + " at poisition " + position + " of " + this.key
							+ " because children were modified. Will be inserted as last child.");
					children.add(node);
					node.insert(this, children.size() - 1);
				} else {
					reinsert(node, position);
					success = true;
				}

			} else {
				// If the slot already holds a node with the same key, nothing moves.
				Node previous = position < getChildren().size() ? getChildren().get(position) : null;
				if (previous != null && node != null && previous.getKey().equals(node.getKey())) {
					success = true;
				} else {
					if (areChildrenModified()) {
						logger.info("Can't move item " + node.key + " because children of new parent " + this.key
								+ " were modified.");
					} else {
						// Removing first keeps the node from appearing twice in the list once it
						// is reinserted.
						getChildren().remove(node);
						this.reinsert(node, position);
						success = true;
					}
				}
			}
			return success;
		}

		/**
		 * Inserts at the index, shifting later entries right, then renumbers every non-null child
		 * to its list index, e.g. inserting N at 1 into [A, B] gives B position 2.
		 */
		private void reinsert(Node node, int position) {
			this.children.add(position, node);
			if (node != null) {
				node.parent = this;
			}
			for (int pos = 0; pos < children.size(); pos++) {
				Node child = children.get(pos);
				if (child != null) {
					child.position = pos;
				}
			}
		}

		/**
		 * Records parent and position without touching the parent's list; a node that already has
		 * either is logged as an error and left unchanged.
		 */
		private void insert(Node parent, int position) {
			if ((this.parent != null) || (this.position != -1)) {
				logger.error(String.format("Tried to reinsert item %s.", key));
			} else {
				this.parent = parent;
				this.position = position;
			}
		}

		@Override
		public String toString() {
			return "Node [key=" + key + ", children=" + children + "]" + (isModified() ? "*" : "");
		}

	}

	/**
	 * Items without a hierarchy value are skipped; a parent key seen before its own item gets a
	 * placeholder node that the item later reuses.
	 */
	public ItemTree(final Collection<TransferItem> items, ILogger logger) {
		this.nodeMap = new HashMap<ItemKey, Node>();
		this.root = new Node((ItemKey) null);
		this.logger = logger;

		nodeMap.put(null, root); // Add root node

		Node node;
		Node parent;
		List<Node> children;
		ItemKey itemId;
		ItemKey parentItemId;

		for (TransferItem item : items) {
			Hierarchy hierarchy = (Hierarchy) item.getValue("hierarchy");
			if (hierarchy == null) {
				continue;
			}
			itemId = item.getKey();
			node = nodeMap.get(itemId);
			if (node == null) {
				node = new Node(itemId);
				nodeMap.put(itemId, node);
			}
			parentItemId = hierarchy.getParentKey();
			parent = nodeMap.get(parentItemId);
			if (parent == null) {
				parent = new Node(parentItemId);
				nodeMap.put(parentItemId, parent);
			}
			children = parent.getChildren();
			int index = hierarchy.getPosition();
			// With 2 children and index 4, resize runs 2, 1, 0 and adds three nulls, giving size
			// 5; an index already inside the list adds none.
			for (int resize = index - children.size(); resize >= 0; resize--) {
				children.add(null);
			}
			Node old = children.set(index, node);
			if (old != null) {
				logger
						.error(String.format("Proxy reported item %s and %s as child %s of %s.", node.getId(), old
								.getId(), index, parentItemId == null ? "<root>" : parentItemId));
				children.add(old); // keep the displaced item as last child
			}
			node.insert(parent, index);
		}

		// Collected first because removeWithChildren changes the map whose values view is being
		// iterated. A non-null key without a parent means its parent item was never placed.
		Collection<Node> unrootedNodes = new LinkedList<ItemTree.Node>();
		for (Node foundNode : getAllNodes()) {
			if (foundNode.getKey() != null && foundNode.getParent() == null) {
				unrootedNodes.add(foundNode);
			}
		}
		if (!unrootedNodes.isEmpty()) {
			logger.warn("Tree seems to be incomplete (filtered parent items), found nodes without parent: "
					+ unrootedNodes);
			for (Node unrootedNode : unrootedNodes) {
				removeWithChildren(unrootedNode);
			}

		}

	}

	/**
	 * Removes the node and its descendants from the lookup map only; their child lists stay as
	 * they are.
	 */
	private void removeWithChildren(Node unrootedNode) {
		logger.debug("Removing unrooted node " + unrootedNode);
		nodeMap.remove(unrootedNode.getKey());
		for (Node child : unrootedNode.getChildren()) {
			if (child != null) {
				removeWithChildren(child);
			}
		}
	}

	public ItemTree(final ItemTree source) {
		logger = source.logger;
		// The map must exist before the root is copied, since each copied Node registers itself in
		// it; only nodes reachable from the source root are copied.
		nodeMap = new HashMap<ItemKey, Node>();
		root = new Node(source.root);
	}

	public Node getRoot() {
		return root;
	}

	public Node getNode(final ItemKey key) {
		return nodeMap.get(key);
	}

	public Node getNode(final String id) {
		return nodeMap.get(id == null ? null : new ItemKey(id, false));
	}

	public Collection<Node> getAllNodes() {
		return nodeMap.values();
	}

	public Node createForeignNode(final String id) {
		// Registered in the map but without parent and with position -1 until addNode places it.
		ItemKey key = new ItemKey(id, true);
		Node node = new Node(key);
		nodeMap.put(key, node);
		return node;
	}

}
