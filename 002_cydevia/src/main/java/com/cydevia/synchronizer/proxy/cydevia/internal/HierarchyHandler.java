/*
 * Places a synchronized work item into a document's tree according to the parent key and position
 * carried by a TransferItem. processHierarchy resolves the parent node, fetches or creates the
 * item's node, then inserts it while keeping headings ahead of ordinary work items among siblings.
 * The foreign-key map is state shared across calls to one handler. trackSaved fills it, so it must
 * run for a saved parent before any child that names that parent by foreign key. A problem is
 * reported through the returned string and not by an exception.
 */
package com.cydevia.synchronizer.proxy.cydevia.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModule.IStructureNode;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.ItemKey;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HierarchyHandler {

    /**
     * Maps foreign item ids to Cydevia unique ids of the saved work items; findParentNode reads it
     * to resolve foreign parent keys.
     */
    private Map<String, String> foreignIdMap = new HashMap<String, String>();
    private final IModule           document;
    private final String            titleId;
    private final ILogger           logger;
    private final ITrackerService	trackerService;

    public HierarchyHandler(@NotNull IModule document, @NotNull String titleId, @NotNull ITrackerService trackerService, @NotNull ILogger logger) {
        this.document = document;
        this.titleId = titleId;
        this.trackerService = trackerService;
        this.logger = logger;
    }

    @Nullable
    public String processHierarchy(@NotNull IWorkItem workItem, @NotNull TransferItem item) {
        Hierarchy hierarchy = item.getHierarchy();
        if (document != null && hierarchy != null) {
            // A top-level item other than the title itself is moved under the title: with titleId
            // "DOC-1", a parentless item at position 2 becomes a child of DOC-1 at position 2.
            if (titleId != null && !CydeviaProxy.getUniqueId(workItem).equals(titleId) && hierarchy.getParentItemId() == null) {
                hierarchy = new Hierarchy(titleId, hierarchy.getPosition());
            }

            IStructureNode parentNode = findParentNode(hierarchy.getParentKey());
            if (parentNode == null) {
                return "Unresolved parent key: " + hierarchy.getParentKey();
            }

            // loadNode may first attach the node somewhere in the document; insertNode then gives
            // it its final place under parentNode.
            final IStructureNode node = loadNode(workItem, parentNode);
            return insertNode(hierarchy, node, parentNode, workItem);
        }
        return null;
    }

    @Nullable
    private String insertNode(@NotNull Hierarchy hierarchy, @NotNull IStructureNode node,
            @NotNull IStructureNode parentNode, @NotNull IWorkItem workItem) {
        List<IStructureNode> siblings = parentNode.getChildren();
        int position = hierarchy.getPosition();
        int currentIndex = parentNode.getChildren().indexOf(node);
        // If the node is already a child, taking it out leaves size-1 slots. With 4 siblings, a
        // new node may go to positions 0..4 and an existing one to 0..3.
        int maxPosition = currentIndex == -1 ? siblings.size() : siblings.size() - 1;

        String error = null;
        // An out-of-range position is clamped and reported, but the insertion still goes ahead.
        if (position > maxPosition) {
            error = String.format("Position for %s is out of range. Setting position to %s.", workItem.getId(),
                    maxPosition);
            position = maxPosition;
        }

        // When moving forward, the node still sits before the target in the list, so the item that
        // will precede it is at index position, not position-1. For example, a move from index 1
        // to 3 is preceded by the current element at index 3.
        boolean isMoveBack = currentIndex != -1 && currentIndex < position;

        boolean isHeading = isHeading(workItem);
        if (isHeading) {
            // Headings recompute the position from the requested value capped at the sibling
            // count, then step forward past each non-heading successor until a heading or
            // maxPosition is reached.
            position = Math.min(hierarchy.getPosition(), siblings.size());
            while (position < maxPosition) {
                IWorkItem successor = siblings.get(position).getWorkItem();
                if (isHeading(successor)) {
                    break; // out of while
                }
                logger.warn(String.format(
                        "Heading %s can't be inserted before Work Item %s. It will be inserted after the Work Item.",
                        workItem.getId(), successor.getId()));
                position++;
            }
        } else {
            // An ordinary work item may not follow a heading, so the position steps back before
            // each heading predecessor and stops at index 0.
            while (position > 0) {
                IWorkItem predecessor = siblings.get(position - (isMoveBack ? 0 : 1)).getWorkItem();
                if (!isHeading(predecessor)) {
                    break; // out of while
                }
                logger.warn(String.format(
                        "Work Item %s can't be inserted after heading %s. It will be inserted before the heading.",
                        workItem.getId(), predecessor.getId()));
                position--;
            }
        }

        // A heading may only go under a heading parent, and a parent without a work item counts as
        // one. Otherwise nothing is inserted, and this message replaces any range message.
        if (isHeading && !isHeading(parentNode.getWorkItem())) {
            error = "Can't insert a heading below " + parentNode.getWorkItem().getId();
        } else {
            parentNode.addChild(node, position);
        }
        return error;
    }

    /**
     * Returns the work item's node in this document. A work item already in the document but
     * missing from the tree gets a fresh node appended to parentNode; one from elsewhere is moved
     * into the document, which yields its node.
     */
    @NotNull
    private IStructureNode loadNode(@NotNull IWorkItem workItem, @NotNull IStructureNode parentNode) {
        IStructureNode node = document.getStructureNodeOfWI(workItem);
        if (node == null) {
            if (workItem.getModule() != null && workItem.getModule().equals(document)) {
                parentNode.addChild(createNewNode(workItem));
            } else {
                document.moveIn(Collections.singleton(workItem));
            }
            node = document.getStructureNodeOfWI(workItem);
        }
        return node;
    }

    /**
     * A null key means the document root. Foreign keys resolve only after trackSaved has recorded
     * them; if one has not, null is returned and processHierarchy reports the unresolved key.
     */
    @Nullable
    private IStructureNode findParentNode(@Nullable ItemKey parentKey) {
        IStructureNode parentNode;
        if (parentKey == null) {
            parentNode = document.getRootNode();
        } else {
            String parentId;
            if (parentKey.isForeign) {
                parentId = foreignIdMap.get(parentKey.id);
                if (parentId == null) {
                    return null;
                }
            } else {
                parentId = parentKey.id;
            }

            IWorkItem parentWorkItem = trackerService.findWorkItem(null, parentId);
            parentNode = document.getStructureNodeOfWI(parentWorkItem);
        }
        return parentNode;
    }

    /**
     * Builds a "ModuleStructureNode" structure pointing at the work item, marked as not external.
     */
    @NotNull
    private IStructureNode createNewNode(@NotNull IWorkItem workItem) {
        IStructureNode node = (IStructureNode) trackerService.getDataService().createStructureForTypeId(document,
                "ModuleStructureNode", new HashMap<String, Object>());
        node.setValue("workItem", workItem);
        node.setValue("external", false);
        return node;
    }

    /**
     * Only foreign keys are recorded; a later save under the same foreign id overwrites the
     * earlier mapping.
     */
    public void trackSaved(TransferItem item, IWorkItem workItem) {
        ItemKey key = item.getKey();
        if (key.isForeign) {
            foreignIdMap.put(key.id, CydeviaProxy.getUniqueId(workItem));
        }
    }

    // missing or unresolvable work items count as headings
    private boolean isHeading(@Nullable IWorkItem workItem) {
        if (workItem != null && !workItem.isUnresolvable()) {
            ITypeOpt type = workItem.getType();
            if (type != null && "heading".equals(type.getId())) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }
}
