/*
 * Finds a document's title: the id of the single top-level work item whose type is the document's
 * heading type or is missing. With top-level items heading, requirement, heading there are two
 * candidates and the result is null, as it also is when there are none.
 */
package com.cydevia.synchronizer.proxy.cydevia.internal;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModule.IStructureNode;
import com.cydevia.alm.tracker.model.ITypeOpt;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class LoadTitleAction implements PrivilegedAction<String> {

    @NotNull
    private final IModule document;

    public LoadTitleAction(@NotNull IModule document) {
        this.document = document;
    }

    @Override
    public String run() {
        String id = null;
        // Copies the root's children so that removing candidates does not alter the document's own
        // child list.
        List<IStructureNode> candidates = new ArrayList<IStructureNode>(document.getRootNode().getChildren());
        ITypeOpt headingWorkItemType = document.getHeadingWorkItemType();
        // keep only top-level nodes that may be headings; a single one is the title
        for (Iterator<IStructureNode> iterator = candidates.iterator(); iterator.hasNext();) {
            IStructureNode node = iterator.next();
            ITypeOpt type = node.getWorkItem().getType();
            // Nodes with no type are kept as candidates; only a type different from the heading
            // type removes a node.
            if (type != null && !type.equals(headingWorkItemType)) {
                iterator.remove();
            }
        }
        if (candidates.size() == 1) {
            id = candidates.get(0).getWorkItem().getId();
        }
        return id;
    }
}
