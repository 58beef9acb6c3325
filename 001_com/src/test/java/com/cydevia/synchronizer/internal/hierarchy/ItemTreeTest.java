/*
 * Builds an ItemTree from items given out of parent order, so parents are expected to resolve
 * however the list is ordered. The test covers a root item, and a child known only by the other
 * side's id and placed at position 1. It also covers a grandchild whose parent is given as a
 * foreign ItemKey, and an item whose parent is absent.
 */
package com.cydevia.synchronizer.internal.hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.ItemKey;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.spi.Log4jLoggerAdapter;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ItemTreeTest {

    private static TransferItem item(String id, boolean foreign, Hierarchy hierarchy) {
        TransferItem item = new TransferItem(id, foreign);
        item.setHierarchy(hierarchy);
        return item;
    }

    @Test
    void buildsTreeWithForeignParentsAndDropsUnrootedItems() {
        TransferItem chapter = item("a", false, new Hierarchy(null, 0));
        // not created on this side yet: known by the id of the other side
        TransferItem newSection = item("x", true, new Hierarchy("a", 1));
        // The parent is looked up by the foreign key of x, not by the plain id x.
        TransferItem requirement = item("c", false, Hierarchy.withParentKey(new ItemKey("x", true), 0));
        TransferItem orphan = item("d", false, new Hierarchy("missing", 0));

        // The list deliberately starts with the deepest and the orphan items before their parents.
        ItemTree tree = new ItemTree(Arrays.asList(requirement, orphan, newSection, chapter), new Log4jLoggerAdapter());

        ItemTree.Node a = tree.getNode("a");
        assertSame(tree.getRoot(), a.getParent());
        ItemTree.Node x = tree.getNode(new ItemKey("x", true));
        assertTrue(x.isIdForeign());
        assertSame(a, x.getParent());
        assertEquals(1, x.getPosition());
        // x sits at position 1 and nothing was given for 0, so index 0 of a's children stays null.
        assertNull(a.getChildren().get(0), "a position nothing was reported for stays a gap");
        assertSame(x, tree.getNode("c").getParent());
        // Foreign and local ids are kept apart, so the plain id x finds nothing even though a node
        // with that id exists.
        assertNull(tree.getNode("x"), "a foreign node is not found by its plain id");
        assertNull(tree.getNode("d"), "an item whose parent was not reported is dropped");
    }
}
