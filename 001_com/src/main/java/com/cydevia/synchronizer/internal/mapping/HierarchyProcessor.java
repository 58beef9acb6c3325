/*
 * Works out hierarchy changes (parent and position) for items kept in step between a left and a
 * right side, and attaches them to the outgoing per-item updates. The constructor builds an
 * ItemTree for each side. In bidirectional mode it also marks the nodes whose placement differs
 * from the stored baseline, then merges the secondary side's marked moves into trees derived from
 * the primary side, logging a conflict when a placement is refused. insertHierarchyUpdates is then
 * called once per target side: it compares each merged-tree node's placement with the target
 * item's current hierarchy, sets the new hierarchy on the matching update, and puts updates that
 * carry a hierarchy first, parents before their children. An update whose new parent is foreign is
 * remembered under that parent's id, and handleResult later replaces the parent with the id
 * reported by the parent's CreateResult.
 */
package com.cydevia.synchronizer.internal.mapping;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.synchronizer.IBaselineProvider;
import com.cydevia.synchronizer.IConflictLog;
import com.cydevia.synchronizer.IConnectionMap;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.configuration.IAttributeMapper.UnidirectionalResult;
import com.cydevia.synchronizer.internal.hierarchy.ItemTree;
import com.cydevia.synchronizer.internal.hierarchy.ItemTree.Node;
import com.cydevia.synchronizer.model.CreateResult;
import com.cydevia.synchronizer.model.Direction;
import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.ItemKey;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HierarchyProcessor {
    /**
     * Target items keyed by ItemKey, read by getTargetHierarchy to get the current hierarchy of an
     * item on the left side.
     */
    @NotNull
    private final LinkedHashMap<ItemKey, TransferItem> leftItemMap = new LinkedHashMap<ItemKey, TransferItem>();
    @NotNull
    private final LinkedHashMap<ItemKey, TransferItem> rightItemMap = new LinkedHashMap<ItemKey, TransferItem>();
    /**
     * Left-side updates whose new parent key was foreign, grouped by that key's id;
     * trackForeignParent fills this map and handleResult reads it.
     */
    @NotNull
    private final Map<String, Collection<UnidirectionalResult>> leftForeignParentItems = new HashMap<String, Collection<UnidirectionalResult>>();
    @NotNull
    private final Map<String, Collection<UnidirectionalResult>> rightForeignParentItems = new HashMap<String, Collection<UnidirectionalResult>>();

    private final ItemTree leftTree;
    private final ItemTree rightTree;
    /**
     * Tree whose placements drive updates in the primary direction; in unidirectional mode it is
     * simply the source side's tree.
     */
    private final ItemTree primaryMergedTree;
    /**
     * Null unless bidirectional. It is built from the primary merged tree and receives the same
     * secondary moves, but the results of its addNode calls are not checked; it drives updates
     * written back to the primary source side.
     */
    private final ItemTree secondaryMergedTree;
    private final Direction direction;
    private final Direction primaryDirection;
    private final boolean isDisabled;
    private final boolean isBidirectional;
    @NotNull
    private final IConnectionMap connectionMap;
    @NotNull
    private final ILogger logger;
    @NotNull
    private final IConflictLog conflictLog;

    public HierarchyProcessor(
            @NotNull Collection<TransferItem> leftItems,
            @NotNull Collection<TransferItem> rightItems,
            @Nullable Direction direction,
            @Nullable Direction primaryDirection, @NotNull ISynchronizationContext context) {
        this.direction = direction;
        this.primaryDirection = primaryDirection;
        this.connectionMap = context.getConnectionMap();
        this.logger = context.getLogger();
        this.conflictLog = context.getConflictLog();

        // With a null direction no trees are built, and insertHierarchyUpdates hands the updates
        // back without adding any hierarchy.
        this.isDisabled = direction == null;
        this.isBidirectional = direction == Direction.BIDIRECTIONAL;

        if (this.isDisabled)
        {
            this.leftTree = null;
            this.rightTree = null;
            this.primaryMergedTree = null;
            this.secondaryMergedTree = null;
        }
        else
        {
            leftTree = new ItemTree(leftItems, logger);
            rightTree = new ItemTree(rightItems, logger);

            loadMap(leftItems, leftItemMap);
            loadMap(rightItems, rightItemMap);

            if (isBidirectional) {
                if (primaryDirection == Direction.BIDIRECTIONAL) {
                    throw new IllegalArgumentException(
                            "primaryDirection can't be BIDIRECTIONAL.");
                }
                // The primary source is LEFT only for LEFT_TO_RIGHT; any other value, including
                // null, makes RIGHT the primary source, the same rule that insertHierarchyUpdates
                // applies for null.
                Side primarySource = primaryDirection == Direction.LEFT_TO_RIGHT ? Side.LEFT : Side.RIGHT;
                Side secondarySource = primarySource.getOtherSide();

                ItemTree primarySourceTree = primarySource == Side.LEFT ? leftTree : rightTree;
                ItemTree secondarySourceTree = secondarySource == Side.LEFT ? leftTree : rightTree;;

                logger.debug("Marking changes in primary tree.");
                // Both trees are marked before merging, because insertSecondaryChanges moves only
                // the secondary nodes flagged modified here.
                markChanged(primarySourceTree, primarySource, context.getBaselineProvider());
                logger.debug("Marking changes in secondary tree.");
                // Secondary nodes are compared with the baselines stored for the secondary side.
                markChanged(secondarySourceTree, primarySource.getOtherSide(), context.getBaselineProvider());

                // Both merged trees are derived before any secondary move is applied;
                // insertSecondaryChanges then places those moves into both of them.
                primaryMergedTree = new ItemTree(primarySourceTree);
                secondaryMergedTree = new ItemTree(primaryMergedTree);

                insertSecondaryChanges(secondarySourceTree.getRoot(), secondarySource);

            } else {
                // Unidirectional: the source side's tree is used as it is, and nothing is marked
                // or merged.
                primaryMergedTree = direction == Direction.LEFT_TO_RIGHT ? leftTree : rightTree;
                secondaryMergedTree = null;
            }
        }
    }

    /**
     * Replays the secondary side's placements into the merged trees, child by child and position
     * by position, then recurses into each child. A null child is an unknown item. If the primary
     * parent's children were modified and the unknown counts differ, for example 1 unknown under
     * the primary parent and 2 under root, the unknown children are removed on both sides. If the
     * primary parent's children were not modified, a null is inserted again at the same position.
     */
    private void insertSecondaryChanges(Node root, Side secondarySource) {
        String parentId = root.getId();
        // A null parent id is passed on as a null key, so getNode is asked for the null-key node.
        ItemKey targetParentId = parentId == null ? null : this.connectionMap.getTargetKey(parentId, secondarySource);
        Node primaryParent = primaryMergedTree.getNode(targetParentId);

        List<Node> children = root.getChildren();
        for (int position = 0; position < children.size(); ++position) {
            Node node = children.get(position);
            if (node == null) {
                if (primaryParent.areChildrenModified()) {
                    if (primaryParent.countUnknownChildren() == root
                            .countUnknownChildren()) {
                        // Same number of unknown items will be no conflict.
                        logger.debug("Same unknwon item count for "
                                + primaryParent + " and " + root);
                    } else {
                        logger.debug("Removing unknown items for "
                                + primaryParent + " and " + root);
                        primaryParent.removeUnknownChildren();
                        root.removeUnknownChildren();
                    }
                } else {
                    // Reinsert item.
                    logger.debug("Unknown item reinsertesd: " + primaryParent);
                    primaryParent.addNode(null, position);
                }
            } else {
                if (node.isModified()) {
                    Node targetNode = this.getTargetNode(node, primaryMergedTree, secondarySource);
                    if (targetNode == null)
                    {
                        logger.error("Target node for update " + node.getKey() + " not found, update will be ignored.");
                    }
                    else {
                        ItemKey leftId = secondarySource == Side.LEFT ? node.getKey() : targetNode.getKey();
                        ItemKey rightId = secondarySource == Side.RIGHT ? node.getKey() : targetNode.getKey();

                        // Sets the left and right item pair against which a following
                        // reportConflict is logged.
                        conflictLog.current(leftId.toString(), rightId.toString());
                        // A false return from addNode counts as a hierarchy conflict, reported for
                        // the primary side, which is the other side of secondarySource.
                        if (!primaryParent.addNode(targetNode, position)) {
                            conflictLog.reportConflict("hierarchy", "hierarchy",
                                    secondarySource.getOtherSide());
                        }

                        // The secondary merged tree receives the same placement under the parent's
                        // mapped key.
                        Node secondaryTargetParent = secondaryMergedTree.getNode(targetParentId);
                        Node secondaryTargetNode = this.getTargetNode(node, secondaryMergedTree, secondarySource);
                        secondaryTargetParent.addNode(secondaryTargetNode,
                                position);
                    }
                }
                // Recursion runs for every known child, modified or not, so moved descendants of
                // unmoved parents are still found.
                insertSecondaryChanges(node, secondarySource);
            }
        }
    }

    /**
     * A null id gives the tree's null-id node. A foreign connected key gets a node from
     * createForeignNode, built from the source id. Any other connected key is looked up in the
     * tree directly.
     */
    private Node getTargetNode(Node sourceNode, ItemTree tree, Side secondarySource) {
        Node targetNode;
        String sourceId = sourceNode.getId();
        if (sourceId == null) {
            targetNode = tree.getNode((String) null);
        } else {
            ItemKey targetKey = this.connectionMap.getTargetKey(sourceId, secondarySource);
            if (targetKey.isForeign) {
                targetNode = tree.createForeignNode(sourceId);
            } else {
                targetNode = tree.getNode(targetKey);
            }
        }
        return targetNode;
    }

    /**
     * Marks a node modified when the baseline for its id and side holds no Hierarchy under
     * "hierarchy", or when its position differs (baseline 2 against current 3, say), or when its
     * parent id differs, with two null ids counting as equal. Nodes with a null id are skipped.
     */
    private void markChanged(ItemTree tree, Side primarySource,
            IBaselineProvider baselineProvider) {
        for (Node node : tree.getAllNodes()) {
            // Skip unknown items.
            if (node.getId() != null) {
                Map<String, Object> baseline = baselineProvider.loadBaseline(node.getId(), primarySource);
                Hierarchy baselineHierarchy = null;
                if (baseline != null) {
                    Object baselineObj = baseline.get("hierarchy");
                    if (baselineObj instanceof Hierarchy) {
                        baselineHierarchy = (Hierarchy) baselineObj;
                    }
                }

                boolean isModified;
                if (baselineHierarchy == null) {
                    // Mark as modified if there is no hierarchy in the baseline.
                    isModified = true;
                } else {
                    ItemKey parentKey = baselineHierarchy.getParentKey();
                    // A foreign parent key in a baseline is only logged; the comparison below
                    // still uses getParentItemId.
                    if (parentKey != null && parentKey.isForeign) {
                        this.logger.error("Found foreign parent key in baseline for item " + node.getId() + ".");
                    }
                    boolean positionChanged = baselineHierarchy.getPosition() != node.getPosition();
                    // A node without a parent is compared as having parent id null.
                    String parentId = node.getParent() == null ? null : node.getParent().getId();
                    boolean parentChanged = !ObjectUtils.equalsWithNull(baselineHierarchy.getParentItemId(), parentId);
                    isModified = parentChanged || positionChanged;

                    if (positionChanged) {
                        logger.debug("Position: " + node.getPosition());
                        logger.debug("Baseline Position: " + baselineHierarchy.getPosition());
                    }
                    if (parentChanged) {
                        logger.debug("Parent: " + parentId);
                        logger.debug("Baseline Parent: " + baselineHierarchy.getParentItemId());
                    }


                }

                if (isModified) {
                    logger.debug("Modified: " + node);
                    node.markModified();
                }
            }
        }
    }

    /**
     * When a key repeats, the later item replaces the earlier one, and the LinkedHashMap keeps the
     * position of the first insertion.
     */
    private void loadMap(Collection<TransferItem> items,
            Map<ItemKey, TransferItem> target) {
        for (TransferItem item : items) {
            target.put(item.getKey(), item);
        }
    }

    /**
     * Updates are keyed by their mapped item's key, so of two updates with the same key only the
     * later one survives. When processing runs, updates whose mapped item has a hierarchy come
     * first in tree order, and the rest follow in input order; updates created here for items that
     * had none may be added. Otherwise the keyed updates come back in input order.
     */
    public List<UnidirectionalResult> insertHierarchyUpdates(
            Collection<UnidirectionalResult> updates,
            Side forSide) {

        logger.debug("Inserting hierarchy for " + forSide);


        // Split updates with & without hierarchy, add hierarchy to
        // updates with hierarchy
        Map<ItemKey, UnidirectionalResult> updateMap = loadUpdateMap(updates);

        // The input size only presizes the list; the result can be larger once updates are
        // created.
        List<UnidirectionalResult> result = new ArrayList<UnidirectionalResult>(updates.size());
        if (!this.isDisabled && this.direction.isTo(forSide))
        {
            insertHierarchyUpdates(forSide, updateMap, result);
        }
        // Whatever collectUpdates left in updateMap is appended in insertion order; this is every
        // entry when no processing ran.
        result.addAll(updateMap.values());
        return result;
    }

    /**
     * In the secondary direction forSide is the primary source side, and the secondary merged
     * tree's keys already belong to forSide. In the primary direction the node keys belong to the
     * other side and go through the connection map. With a null primaryDirection, RIGHT counts as
     * the primary source, as in the constructor.
     */
    private void insertHierarchyUpdates(@NotNull Side forSide, @NotNull Map<ItemKey, UnidirectionalResult> updateMap, @NotNull List<UnidirectionalResult> result) {
        boolean isSecondaryDirection = isBidirectional
                && (primaryDirection == null ? forSide == Side.RIGHT : primaryDirection.isFrom(forSide));

        ItemTree sourceTree = isSecondaryDirection ? secondaryMergedTree : primaryMergedTree;

        // Unknown children that do not match the target tree are pruned before the source tree is
        // read below.
        cleanUnknownItems(sourceTree, forSide, isSecondaryDirection);

        if (direction.isTo(forSide))
        {
            // Add hierarchy to existing updates.
            for (Node sourceNode : sourceTree.getAllNodes()) {
                if (sourceNode.getId() == null) {
                    // Unknown item
                continue;
                }

                insertHierarchyUpdate(sourceNode, forSide, isSecondaryDirection, updateMap);
            }

            // Sort result.
            collectUpdates(forSide.getOtherSide(), updateMap, result, sourceTree.getRoot(), isSecondaryDirection);

            logDebugInformation(updateMap, result);
        }
    }

    /**
     * In the primary direction the node key is the source key and targetKey comes from the
     * connection map; in the secondary direction the reverse holds. The new hierarchy is the
     * node's position under its parent, with the parent translated to forSide. hierarchyUpdated is
     * true when that differs from the target item's current hierarchy, a missing one included.
     */
    private void insertHierarchyUpdate(@NotNull Node sourceNode, @NotNull Side forSide, boolean isSecondaryDirection, @NotNull Map<ItemKey, UnidirectionalResult> updateMap) {
        ItemKey targetKey = getKeyForSide(sourceNode.getKey(), forSide.getOtherSide(), isSecondaryDirection);
        ItemKey sourceKey = getKeyForSide(sourceNode.getKey(), forSide, !isSecondaryDirection);

        ItemKey sourceParentKey = sourceNode.getParent().getKey();
        ItemKey targetParentKey = sourceParentKey == null ? null : getKeyForSide(sourceParentKey, forSide.getOtherSide(), isSecondaryDirection);

        Hierarchy updateHierarchy = getUpdateHierarchy(sourceNode, targetParentKey);

        Hierarchy targetHierarchy = getTargetHierarchy(forSide, targetKey);

        boolean hierarchyUpdated = !ObjectUtils.equalsWithNull(targetHierarchy, updateHierarchy);

        UnidirectionalResult unidirectionlResult = updateMap.get(targetKey);
        // A foreign source key is handled as a new item: it gets an update only when its hierarchy
        // changed, and it never gets a source baseline.
        boolean isSourceNew = sourceKey.isForeign;

        if (isSourceNew)
        {
            if (unidirectionlResult != null)
            {
                logger.error("Unexpected: Found mapped data for new item " + sourceKey);
            }
            else
            {
                if (hierarchyUpdated && isSecondaryDirection)
                {
                    logger.error("Unexpected: Item " + targetKey + " created on primary side was updated from secondary side.");
                }

                logger.debug("Creating mapped data for " + targetKey + ".");
                //noinspection ConstantConditions
                if (targetKey.isForeign)
                {
                    logger.error("Unexpected: Target " + targetKey + " and source " + sourceKey + "are foreign items.");
                }

                if (hierarchyUpdated)
                {
                    unidirectionlResult = createUpdateForNew(targetKey, updateMap);
                }
            }
        }
        else
        {
            if (unidirectionlResult == null) {
                // Every non-new item leaves this branch with an update, so the baseline call below
                // always has a result to write to.
                unidirectionlResult = createUpdateForExisting(sourceKey, targetKey, updateMap);
            }
        }

        if (!isSourceNew) {
            // The source baseline is recorded even when the hierarchy is unchanged, with the
            // parent translated back to the source side.
            updateSourceBaseline(unidirectionlResult, updateHierarchy, forSide);
        }

	    if (hierarchyUpdated && unidirectionlResult != null)
	    {
	        logger.debug(String.format("Hierarchy of %s was changed from %s to %s.", targetKey, targetHierarchy, updateHierarchy));
	        // Registered so that handleResult can replace a foreign parent with the id created for
	        // it later.
	        trackForeignParent(targetParentKey, unidirectionlResult, forSide);

	        unidirectionlResult.getMapped().setHierarchy(updateHierarchy);
	    }
    }

    private void logDebugInformation(@NotNull Map<ItemKey, UnidirectionalResult> updateMap, @NotNull List<UnidirectionalResult> result) {
        if (logger.isDebugEnabled())
        {
            logger.debug("Hierarchy Updates: " + result);
            logger.debug("Updates w/o Hierarchy: "
                    + updateMap.values());
        }
    }

    /**
     * Fallback for an existing item without an update. The same new source TransferItem instance
     * is passed twice, and the mapped item keeps the target key's id and foreign flag. The update
     * is added to updateMap, so collectUpdates can place it.
     */
    private UnidirectionalResult createUpdateForExisting(@NotNull ItemKey sourceKey, @NotNull ItemKey targetKey, @NotNull Map<ItemKey, UnidirectionalResult> updateMap) {
        logger.error("Unexpected: Unable to find mapped data for " + sourceKey + " creating mapped data.");
        TransferItem source = new TransferItem(sourceKey.id);
        UnidirectionalResult unidirectionlResult = new UnidirectionalResultImpl(source, new TransferItem(targetKey.id, targetKey.isForeign), source);
        updateMap.put(targetKey, unidirectionlResult);
        return unidirectionlResult;
    }

    @NotNull
    private UnidirectionalResult createUpdateForNew(@NotNull ItemKey targetKey, @NotNull Map<ItemKey, UnidirectionalResult> updateMap) {
        TransferItem source = new TransferItem((String) null);
        UnidirectionalResult unidirectionlResult = new UnidirectionalResultImpl(source, new TransferItem(targetKey.id, false), source);
        updateMap.put(targetKey, unidirectionlResult);
        return unidirectionlResult;
    }

    /**
     * A null parent key stays null. Any other parent key is translated from forSide to the source
     * side, or keeps its id if foreign. The position is copied unchanged.
     */
    private void updateSourceBaseline(UnidirectionalResult unidirectionlResult, Hierarchy update, Side forSide) {
        ItemKey targetParentKey = update.getParentKey();
        Hierarchy sourceHierarchy;
        if (targetParentKey == null)
        {
            sourceHierarchy = new Hierarchy(null, update.getPosition());
        }
        else
        {
            sourceHierarchy = new Hierarchy(getKeyForSide(targetParentKey, forSide, false).id, update.getPosition());
        }

        unidirectionlResult.getSourceBaseline().setHierarchy(sourceHierarchy);
    }

    private Hierarchy getUpdateHierarchy(Node sourceNode, ItemKey targetParentKey) {
        return Hierarchy.withParentKey(targetParentKey, sourceNode.getPosition());
    }

    /**
     * Returns null when the target item is absent. That is logged as an error only for non-foreign
     * keys, and a null result makes any non-null new hierarchy count as a change.
     */
    private Hierarchy getTargetHierarchy(Side forSide, ItemKey targetKey) {
        Map<ItemKey, TransferItem> targetItemMap = forSide == Side.LEFT ? this.leftItemMap : this.rightItemMap;
        TransferItem targetItem = targetItemMap.get(targetKey);
        if (targetItem == null)
        {
            if (!targetKey.isForeign)
            {
                logger.error("Missing target item found for key " + targetKey);
            }
            return null;
        }
        return (Hierarchy)targetItem.getValue("hierarchy");
    }

    /**
     * For each target-tree node, looks up its counterpart in sourceTree; unknown target nodes map
     * to the null key. If their unknown-child counts differ, for example 0 against 1, the source
     * node's unknown children are removed. A missing counterpart is only logged.
     */
    private void cleanUnknownItems(ItemTree sourceTree, Side forSide, boolean isSecondaryDirection) {
        ItemTree targetTree = forSide == Side.LEFT ? leftTree : rightTree;
        for (Node targetNode : targetTree.getAllNodes())
        {
            ItemKey sourceKey;
            if (targetNode.getId() == null)
            {
                sourceKey = null;
            }
            else {
                sourceKey = this.getKeyForSide(targetNode.getKey(), forSide, isSecondaryDirection);
            }

            Node sourceNode = sourceTree.getNode(sourceKey);
            if (sourceNode == null)
            {
                logger.debug("No item found for in source tree for target item " + targetNode.getKey());
            }
            else
            {
                if (sourceNode.countUnknownChildren() != targetNode.countUnknownChildren())
                {
                    logger.debug("Removing unknown from " + sourceNode);
                    sourceNode.removeUnknownChildren();
                }
            }
        }
    }

    /**
     * Only foreign parents are tracked; each side's dependents are kept in insertion order under
     * the parent key's id.
     */
    private void trackForeignParent(ItemKey targetParentKey, UnidirectionalResult unidirectionlResult, Side forSide) {
        if (targetParentKey != null && targetParentKey.isForeign)
        {
            Map<String, Collection<UnidirectionalResult>> foreignParentItemsMap = getForeignParentItems(forSide);
            Collection<UnidirectionalResult> childItems = foreignParentItemsMap.get(targetParentKey.id);
            if (childItems == null)
            {
                childItems = new LinkedList<UnidirectionalResult>();
                foreignParentItemsMap.put(targetParentKey.id, childItems);
            }

            childItems.add(unidirectionlResult);
        }
    }

    /**
     * Keyed by the mapped item's key, which is the target-side key that insertHierarchyUpdate and
     * collectUpdates use for their lookups.
     */
    private Map<ItemKey, UnidirectionalResult> loadUpdateMap(
            Collection<UnidirectionalResult> updates) {
        Map<ItemKey, UnidirectionalResult> updateMap = new LinkedHashMap<ItemKey, UnidirectionalResult>();
        for (UnidirectionalResult unidirectionlResult : updates) {
            TransferItem item = unidirectionlResult.getMapped();
            updateMap.put(item.getKey(), unidirectionlResult);
        }
        return updateMap;
    }

    /**
     * Moves updates from updateMap to sortedResult in tree order. First come all children of root
     * that have an update with a hierarchy, then each child's subtree, so a parent's update comes
     * before those of its descendants. For root children A and B, where A has child C, the order
     * is A, B, C. Updates without a hierarchy stay in updateMap.
     */
    private void collectUpdates(Side sourceSide,
            Map<ItemKey, UnidirectionalResult> updateMap,
            List<UnidirectionalResult> sortedResult, Node root, boolean isSecodaryTree) {

        // The recursion below passes null children in; they are unknown items with nothing to
        // collect.
        if (root == null)
        {
            logger.debug("Keep unknonw item.");
            return;
        }

        for (Node node : root.getChildren()) {
            if (node == null)
            {
                logger.debug("Null node: " + root);
                continue;
            }
            ItemKey targetItemKey = getKeyForSide(node.getKey(), sourceSide, isSecodaryTree);

            UnidirectionalResult update = updateMap.get(targetItemKey);
            if (update == null)
            {
                // Tree nodes without an update are skipped, but their subtrees are still visited
                // below.
                logger.debug(String.format("Found item %s in tree but not in list of updates. Could be a new item.", targetItemKey));
                continue;
            }

            if (update.getMapped().getHierarchy() != null) {
                sortedResult.add(update);
                updateMap.remove(targetItemKey);
            }
        }

        for (Node node : root.getChildren()) {
            collectUpdates(sourceSide, updateMap, sortedResult, node,
                    isSecodaryTree);
        }
    }

    /**
     * Unless isSameSide is set, a foreign key becomes a non-foreign key with the same id, and any
     * other key is looked up in the connection map by id from sourceSide.
     */
    private ItemKey getKeyForSide(ItemKey sourceKey, Side sourceSide, boolean isSameSide)
    {
            ItemKey targetKey;
        if (isSameSide)
        {
            targetKey = sourceKey;
        }
        else
        {
            if (sourceKey.isForeign)
            {
                targetKey = new ItemKey(sourceKey.id, false);
            }
            else
            {
                targetKey = this.connectionMap.getTargetKey(sourceKey.id, sourceSide);
            }
        }
        return targetKey;
    }

    /**
     * Takes effect only after insertHierarchyUpdates has recorded dependents for targetSide. When
     * the result created an item, each update stored under sourceId for targetSide gets the
     * created id as its parent, keeping its position. Other results, and creates without an id,
     * change nothing.
     */
    public void handleResult(String sourceId, UpdateResult result, Side targetSide) {

        if (sourceId == null) {
            // Unknown items.
            return;
        }

        if (result instanceof CreateResult) {
            CreateResult createResult = (CreateResult) result;
            String createdId = createResult.getCreatedId();
            if (createdId != null) {
                Map<String, Collection<UnidirectionalResult>> foreignParentItems = getForeignParentItems(targetSide);

                Collection<UnidirectionalResult> dependentItems = foreignParentItems.get(sourceId);
                if (dependentItems != null) {
                    for (UnidirectionalResult unidirectionlResult : dependentItems) {
                        TransferItem item = unidirectionlResult.getMapped();
                        Hierarchy hierarchy = item.getHierarchy();
                        logger.debug("Fixing hierarchy for " + item + " new parent: " + createdId);
                        item.setHierarchy(new Hierarchy(createdId, hierarchy.getPosition()));
                    }
                }
            }
        }
    }

    private Map<String, Collection<UnidirectionalResult>> getForeignParentItems(Side targetSide) {
        return targetSide == Side.LEFT ? this.leftForeignParentItems : this.rightForeignParentItems;
    }
}
