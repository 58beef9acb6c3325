/*
 * Builds a forest from TransferItems by linking each item to the item named by its hierarchy
 * parent id, then returns the top-level items with all their descendants. Only items whose
 * hierarchy has a null parent id start a tree. An item with no hierarchy, or whose parent id is
 * not among the given items, is left out, and so is its whole subtree. The constructor does all
 * the linking, and collectItemsBelowRoot only reads those links.
 */
package com.cydevia.synchronizer.proxy.hpalm.model;

import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.TransferItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeFilter {

    public class TreeNode {
        private final TransferItem item;
        @NotNull
        private final Collection<TreeNode> childNodes = new ArrayList<>();

        public TreeNode(@Nullable TransferItem item) {
            this.item = item;
        }

        @NotNull
        public Collection<TransferItem> collectDescendants() {
            Collection<TransferItem> result = new ArrayList<>();
            recursiveCollectDescendants(result);
            return result;
        }

        /**
         * Walks depth first and adds each child before its own subtree. For A with children B and
         * D, and B with child C, the result for A is B, C, D, with siblings in the order they were
         * linked.
         */
        private void recursiveCollectDescendants(@NotNull Collection<TransferItem> result) {
            for (TreeNode childNode : childNodes) {
                result.add(childNode.item);
                childNode.recursiveCollectDescendants(result);
            }
        }
    }

    @NotNull
    private final Map<String, TreeNode> nodeMap = new HashMap<>();
    @NotNull
    private final Collection<TreeNode> nodesBelowRoot = new ArrayList<>();

    public TreeFilter(@NotNull Collection<TransferItem> items) {
        // If two items share an id, the later one replaces the earlier one in the map.
        for (TransferItem item: items) {
            nodeMap.put(item.getId(), new TreeNode(item));
        }

        // Linking runs as a second pass so a parent is found even when it comes after its child in
        // the input.
        for (TreeNode node: nodeMap.values()) {
            Hierarchy hierarchy = node.item.getHierarchy();
            if (hierarchy != null) {
                String parentItemId = hierarchy.getParentItemId();
                if (parentItemId == null) {
                    nodesBelowRoot.add(node);
                } else {
                    TreeNode parentNode = nodeMap.get(parentItemId);
                    if (parentNode != null) {
                        parentNode.childNodes.add(node);
                    }
                }
            }
        }
    }

    /**
     * Top-level order follows the iteration of the hash map, not the input order.
     */
    public Collection<TransferItem> collectItemsBelowRoot(boolean removeHierarchy) {
        Collection<TransferItem> result = new ArrayList<>();
        for (TreeNode node : nodesBelowRoot) {
            TransferItem transferItem = node.item;
            if (removeHierarchy) {
                transferItem.getValues().remove("hierarchy");
            }
            result.add(transferItem);
            Collection<TransferItem> descendants = node.collectDescendants();
            result.addAll(descendants);
            // After each top-level tree, "hierarchy" is removed from every item gathered so far.
            // This changes the callers' own item objects. Later traversal is not affected, because
            // it uses the node links rather than item values.
            if (removeHierarchy) {
                for (TransferItem resultItem : result) {
                    resultItem.getValues().remove("hierarchy");
                }
            }
        }
        return result;
    }
}
