/*
 * Keeps an index over the tree of specification hierarchy nodes supplied by subclasses and moves
 * nodes within it. loadHierarchy walks the tree once and fills four maps: parent id to child list
 * (null key for the root), id to the list that holds it, id to node, and id to parent and index.
 * moveTo and createSpecObjectWrapper keep those maps in step afterwards, so loadHierarchy must run
 * first. moveTo edits the same List objects that the subclass returned.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.Relation;

import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractSpecificationWrapper<T, U, V> {
	@NotNull
	private final Map<String, List<T>> parentToChildrenMap = new HashMap<>();
	@NotNull
	private final Map<String, List<T>> sibblingsMap = new HashMap<>();
	@NotNull
	protected final Map<String, T> specHierarchyMap = new HashMap<>();
	@NotNull
	private final Map<String, Hierarchy> hierarchyMap = new HashMap<String, Hierarchy>();

	/**
	 * If no factory can be created, class initialisation fails with a RuntimeException.
	 */
	protected static final DatatypeFactory DATATYPE_FACTORY;
	static {
		try {
			DATATYPE_FACTORY = DatatypeFactory.newInstance();
		} catch (final Exception e) {
			throw new RuntimeException("Initialization Error.", e);
		}
	}

	@NotNull
	protected abstract List<T> getRootHierarchies();

	@NotNull
	protected abstract String getObjectIdentifier(@NotNull T specHierarchy);

	@NotNull
	protected abstract List<T> getChildHierarchies(@NotNull T specHierarchy);

	private void loadHierarchyRecursive(@NotNull List<T> hierarchyNodes, @Nullable String parent) {
		// Empty child lists are registered too, so any node can later receive children.
		parentToChildrenMap.put(parent, hierarchyNodes);
		for (int index = 0; index < hierarchyNodes.size(); index++) {
			T specHierarchy = hierarchyNodes.get(index);
			// The index is the node's position among its siblings, starting at 0.
			Hierarchy hierarchy = new Hierarchy(parent, index);
			String identifier = getObjectIdentifier(specHierarchy);
			hierarchyMap.put(identifier, hierarchy);
			loadHierarchyRecursive(getChildHierarchies(specHierarchy), identifier);

			specHierarchyMap.put(identifier, specHierarchy);
			sibblingsMap.put(identifier, hierarchyNodes);
		}
	}

	public Map<String, Hierarchy> loadHierarchy() {
		loadHierarchyRecursive(getRootHierarchies(), null);
		return hierarchyMap;
	}

	/**
	 * Returns null on success or an error text. Moving within the same parent removes the node
	 * first: with [A,B,C], moving A to position 2 gives [B,C] and then [B,C,A].
	 */
	public String moveTo(@NotNull String id, @Nullable String parentId, int position) {
		T specHierarchy = specHierarchyMap.get(id);
		if (specHierarchy == null) {
			return "Item " + id + " not found.";
		}

		List<T> newSibblings = parentToChildrenMap.get(parentId);
		if (newSibblings == null) {
			return "Parent Item " + parentId + " not found.";
		}

		List<T> oldSibblings = sibblingsMap.remove(id);
		// Newly created nodes have no entry here, so nothing is detached for them.
		if (oldSibblings != null) {
			oldSibblings.remove(specHierarchy);
			// hierarchyMap still holds the old parent, since both maps are set together.
			updatePositions(oldSibblings, hierarchyMap.get(id).getParentItemId());
		}

		String error = null;
		// The position is clamped with an error: for 3 children and position 5, the node is
		// inserted at 3. A negative position makes List.add throw.
		if (position > newSibblings.size()) {
			error = "Can't insert " + id + " at position " + position + " because " + parentId + " only has " + newSibblings.size() + " sub hierarchies.";
			position = newSibblings.size();
		}

		newSibblings.add(position, specHierarchy);

		sibblingsMap.put(id, newSibblings);
		updatePositions(newSibblings, parentId);

		return error;
	}

	private void updatePositions(@NotNull List<T> sibblings, @Nullable String parent) {
		// Renumbers every sibling, since one insertion or removal shifts all the later indexes.
		for (int index = 0; index < sibblings.size(); index++) {
			hierarchyMap.put(getObjectIdentifier(sibblings.get(index)), new Hierarchy(parent, index));
		}
	}

	@NotNull
	public abstract Collection<? extends ISpecObjectWrapper<U, V>> getSpecObjects();

	@NotNull
	public abstract Map<String, Collection<Relation>> loadRelations();

	@NotNull
	protected abstract Collection<Option> loadAllTypes();

	@NotNull
	protected abstract Collection<Option> loadUsedTypes();

	@NotNull
	protected abstract Collection<FieldDefinition> loadDefinedFields(@NotNull String typeId);

	@NotNull
	protected abstract Collection<Option> loadRelationTypes();

	public abstract T createSpecHierarchy();

	public abstract boolean deleteSpecObject(@NotNull String id);

	@NotNull
	public ISpecObjectWrapper<U, V> createSpecObjectWrapper(@NotNull String typeId, @Nullable String overrideId) {
		// The new node is registered only as a possible parent; it gets no sibling or position
		// entry until moveTo places it.
		T specHierarchy = createSpecHierarchy();
		ISpecObjectWrapper<U, V> specObject = createSpecObjectWrapperInternal(typeId, specHierarchy);
		// The id is overridden before registration so the maps use the final id.
		if (overrideId != null) {
			specObject.setId(overrideId);
		}
		specHierarchyMap.put(specObject.getId(), specHierarchy);
		parentToChildrenMap.put(specObject.getId(), getChildHierarchies(specHierarchy));
		return specObject;
	}

	@NotNull
	protected abstract ISpecObjectWrapper<U, V> createSpecObjectWrapperInternal(@NotNull String typeId, @NotNull T specHierarchy);

	@NotNull
	protected abstract String getSpecificationName();

	@NotNull
	protected abstract String getSpecificationId();

	@NotNull
	protected XMLGregorianCalendar now() {
		return DATATYPE_FACTORY.newXMLGregorianCalendar(new GregorianCalendar());
	}

}
