/*
 * Stand-in of the Cydevia platform: a document (module) of a project. Its structure is a tree of
 * nodes under a root node without work item. Items whose home is the document are its own; the
 * others in its tree are external. A handle of a missing document is unresolvable.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Module implements IModule {

    public static class Node implements IStructureNode {
        private Node parent;
        private IWorkItem workItem;
        private final List<IStructureNode> children = new ArrayList<>();

        Node(IWorkItem workItem) {
            this.workItem = workItem;
        }

        @Override
        public IWorkItem getWorkItem() {
            return workItem;
        }

        @Override
        public IStructureNode getParent() {
            return parent;
        }

        @Override
        public List<IStructureNode> getChildren() {
            return children;
        }

        @Override
        public void addChild(IStructureNode node) {
            detach(node);
            children.add(node);
        }

        @Override
        public void addChild(IStructureNode node, int position) {
            detach(node);
            children.add(Math.min(position, children.size()), node);
        }

        private void detach(IStructureNode node) {
            Node child = (Node) node;
            if (child.parent != null) {
                child.parent.children.remove(child);
            }
            child.parent = this;
        }

        /** Keys "workItem" and "external"; whether an item is external follows from its home. */
        @Override
        public void setValue(String key, Object value) {
            if (key.equals("workItem")) {
                workItem = (IWorkItem) value;
            }
        }

        Node find(IWorkItem item) {
            for (IStructureNode child : children) {
                Node found = child.getWorkItem() == item ? (Node) child : ((Node) child).find(item);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }

    private final Project project;
    final String space;
    private final String name;
    String type;
    Text homePage;
    ITypeOpt headingType;
    ILinkRoleOpt structureRole;
    final List<ITypeOpt> allowedTypes = new ArrayList<>();
    final List<IRenderingLayoutStruct> layouts = new ArrayList<>();
    final Map<String, byte[]> attachments = new LinkedHashMap<>();
    final Node root = new Node(null);

    Module(Project project, String space, String name) {
        this.project = project;
        this.space = space;
        this.name = name;
        this.headingType = (ITypeOpt) project.enumeration("type").wrapOption("heading");
        this.structureRole = (ILinkRoleOpt) project.enumeration("link-role").wrapOption("parent");
    }

    /** @return "space/name" */
    String path() {
        return space + "/" + name;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getModuleFolder() {
        return space;
    }

    @Override
    public String getModuleName() {
        return name;
    }

    @Override
    public IObjectId getObjectId() {
        return new Named("Module", project.getId() + "/" + path(), null);
    }

    @Override
    public boolean isUnresolvable() {
        return project.modules.get(path()) != this;
    }

    @Override
    public ITypeOpt getHeadingWorkItemType() {
        return headingType;
    }

    @Override
    public ILinkRoleOpt getStructureLinkRole() {
        return structureRole;
    }

    @Override
    public List<ITypeOpt> getAllowedWITypes() {
        return allowedTypes;
    }

    @Override
    public List<IRenderingLayoutStruct> getRenderingLayouts() {
        return layouts;
    }

    @Override
    public Object createStructureForKey(String key) {
        return new Struct("Layout");
    }

    @Override
    public void setEnumerationValue(String key, String optionId) {
        type = optionId;
    }

    @Override
    public void setHomePageContent(Text text) {
        homePage = text;
    }

    @Override
    public IStructureNode getRootNode() {
        return root;
    }

    @Override
    public IStructureNode getStructureNodeOfWI(IWorkItem workItem) {
        return workItem == null ? null : root.find(workItem);
    }

    @Override
    public IWorkItem getWorkItem(String id) {
        WorkItem item = project.items.get(id);
        return item != null && (item.home == this || root.find(item) != null) ? item : null;
    }

    @Override
    public IWorkItem createWorkItem(String typeId) {
        WorkItem item = (WorkItem) project.createWorkItem(typeId);
        item.home = this;
        return item;
    }

    @Override
    public void addExternalWorkItem(IWorkItem workItem) {
        root.addChild(new Node(workItem));
    }

    @Override
    public Collection<IWorkItem> getExternalWorkItems() {
        List<IWorkItem> result = new ArrayList<>();
        collectExternal(root, result);
        return result;
    }

    private void collectExternal(Node parent, List<IWorkItem> result) {
        for (IStructureNode node : parent.children) {
            if (((WorkItem) node.getWorkItem()).home != this) {
                result.add(node.getWorkItem());
            }
            collectExternal((Node) node, result);
        }
    }

    @Override
    public void moveIn(Collection<IWorkItem> items) {
        for (IWorkItem workItem : items) {
            WorkItem item = (WorkItem) workItem;
            if (item.home != null && item.home != this) {
                item.home.unreference(item);
            }
            item.home = this;
            if (root.find(item) == null) {
                root.addChild(new Node(item));
            }
        }
    }

    /** Drops the item's node, its children taking its place; the item stays in the project. */
    @Override
    public void unreference(IWorkItem workItem) {
        Node node = root.find(workItem);
        if (node != null) {
            List<IStructureNode> siblings = node.parent.children;
            int index = siblings.indexOf(node);
            siblings.remove(index);
            for (IStructureNode child : node.children) {
                ((Node) child).parent = node.parent;
            }
            siblings.addAll(index, node.children);
        }
        if (((WorkItem) workItem).home == this) {
            ((WorkItem) workItem).home = null;
        }
    }

    @Override
    public void removeWorkItem(IWorkItem workItem) {
        unreference(workItem);
    }

    /** Appends the own items without a node to the end of the document. */
    @Override
    public void save() {
        project.items.values().stream().filter(item -> item.home == this && root.find(item) == null)
                .forEach(item -> root.addChild(new Node(item)));
        List<ITypeOpt> types = new ArrayList<>(new LinkedHashSet<>(allowedTypes));
        types.removeIf(Objects::isNull);
        allowedTypes.clear();
        allowedTypes.addAll(types);
    }

    @Override
    public void forget() {
    }

    @Override
    public boolean isAutoSuspect() {
        return false;
    }

    @Override
    public String toString() {
        return path();
    }
}
