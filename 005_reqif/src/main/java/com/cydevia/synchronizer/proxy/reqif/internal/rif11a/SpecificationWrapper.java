/*
 * Adapts one SpecGroup of a RIF 1.1 document to the generic specification model of
 * AbstractSpecificationWrapper, covering tree traversal, type and field discovery, object creation
 * and deletion, and relation edits. The constructor indexes every spec type by identifier and
 * picks the SpecHierarchyRoot whose tree best fits the group's objects; that root then feeds
 * getRootHierarchies. attributeMap is filled only by loadAllTypes and is passed to each
 * SpecObjectWrapper built here. Relations and relation groups are cached lazily on first use, and
 * addRelation, removeRelation and deleteSpecObject change the document and the relation cache
 * together.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif11a;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.OptionFieldDefinition;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.reqif.internal.AbstractSpecificationWrapper;
import com.cydevia.synchronizer.proxy.reqif.internal.ISpecObjectWrapper;
import com.cydevia.synchronizer.proxy.reqif.internal.XmlCalendarHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.rif11.EA_AUTOSARM2_Types_Package.DatatypeDefinitionDateFormatEnum;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeDefinition;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeDefinitionEnumeration;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeValue;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinition;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionDate;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionDocument;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionEnumeration;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionInteger;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionReal;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionString;
import org.eclipse.rmf.rif11.ExchangeFile.EnumValue;
import org.eclipse.rmf.rif11.ExchangeFile.ExchangeFileFactory;
import org.eclipse.rmf.rif11.ExchangeFile.RIF;
import org.eclipse.rmf.rif11.ExchangeFile.RelationGroup;
import org.eclipse.rmf.rif11.ExchangeFile.SpecGroup;
import org.eclipse.rmf.rif11.ExchangeFile.SpecHierarchy;
import org.eclipse.rmf.rif11.ExchangeFile.SpecHierarchyRoot;
import org.eclipse.rmf.rif11.ExchangeFile.SpecObject;
import org.eclipse.rmf.rif11.ExchangeFile.SpecRelation;
import org.eclipse.rmf.rif11.ExchangeFile.SpecType;
import org.eclipse.rmf.rif11.resource.XhtmlContentAny;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpecificationWrapper extends AbstractSpecificationWrapper<SpecHierarchy, AttributeValue, XhtmlContentAny> {

    private final static ExchangeFileFactory FACTORY = ExchangeFileFactory.eINSTANCE;

    @NotNull
    private final SpecGroup specGroup;
    @NotNull
    private final RIF rif;
    @NotNull
    private final ILogger logger;
    @NotNull
    private final Map<String, AttributeDefinition> attributeMap = new HashMap<String, AttributeDefinition>();
    /**
     * Null until getRelationGroup first runs; then maps relation type identifier to the group's
     * RelationGroup and is never rebuilt.
     */
    private Map<String, RelationGroup> relationGroupMap;
    @NotNull
    private final Map<String, SpecType> specTypes = new HashMap<String, SpecType>();
    @NotNull
    private final SpecHierarchyRoot specHierarchyRoot;

    /**
     * Null until loadRelations first runs; then maps source object identifier to its relations and
     * is kept in step by addRelation, removeRelation and deleteSpecObject.
     */
    private Map<String, Collection<Relation>> relationMap;

    public SpecificationWrapper(@NotNull SpecGroup specGroup, @NotNull RIF rif, @NotNull ILogger logger) {
        this.specGroup = specGroup;
        this.rif = rif;
        this.logger = logger;
        for (SpecType specType : rif.getSpecTypes()) {
            specTypes.put(specType.getIdentifier(), specType);
        }
        // Throws SynchronizationException when the document has no SpecHierarchyRoot at all, so an
        // instance never exists without a root.
        specHierarchyRoot = findSpecHierarchyRoot();
    }

    @NotNull
    private SpecHierarchyRoot findSpecHierarchyRoot() {
        Collection<SpecHierarchyRoot> perfectMatches = new ArrayList<SpecHierarchyRoot>();
        Collection<SpecHierarchyRoot> incompleteHierarchy = new ArrayList<SpecHierarchyRoot>();
        Collection<SpecHierarchyRoot> incompleteSpecGroup = new ArrayList<SpecHierarchyRoot>();
        loadSpecHierarchyMatches(perfectMatches, incompleteHierarchy, incompleteSpecGroup);
        SpecHierarchyRoot specHierarchyRoot;
        if (!perfectMatches.isEmpty()) {
            if (perfectMatches.size() > 1) {
                logger.warn("Found multiple SpecHierarchies that contain exactly the SpecObject in the selected SpecGroup. Using the first one.");
            }
            specHierarchyRoot = perfectMatches.iterator().next();
        } else if (!incompleteHierarchy.isEmpty()) {
            logger.warn("No SpecHierarchy containing all SpecObjects in the selected SpecGroup found. "
                    + "Using first SpecHierarchy that contains no objects that don't belong to the SpecGroup.");
            specHierarchyRoot = incompleteHierarchy.iterator().next();
        } else if (!incompleteSpecGroup.isEmpty()) {
            logger.warn("No SpecHierarchy containing only SpecObjects in the selected SpecGroup found. "
                    + "Using first SpecHierarchy that contains all objects from the SpecGroup and also other objects.");
            specHierarchyRoot = incompleteSpecGroup.iterator().next();
        } else {
            if (rif.getSpecHierarchyRoots().isEmpty()) {
                throw new SynchronizationException("Can't export to RIF document without a SpecHierarchyRoot.");
            }
            logger.error("Failed to locate the right SpecHierarchy for the selected SpecGroup. Using the first SpecHierarchy in the document.");
            specHierarchyRoot = rif.getSpecHierarchyRoots().iterator().next();
        }
        return specHierarchyRoot;
    }

    /**
     * For each root, a copy of the group's objects is handed to checkHierarchy, which strikes out
     * each object it meets; what is left is missing from the tree, and the returned flag tells
     * whether the tree holds anything else. Example: group {A, B}, tree A with child C leaves {B}
     * and sets the flag, so that root lands in no list; tree A, B leaves {} with no flag and is a
     * perfect match.
     */
    private void loadSpecHierarchyMatches(@NotNull Collection<SpecHierarchyRoot> perfectMatches,
            @NotNull Collection<SpecHierarchyRoot> incompleteHierarchy,
            @NotNull Collection<SpecHierarchyRoot> incompleteSpecGroup) {
        Collection<SpecHierarchyRoot> roots = rif.getSpecHierarchyRoots();
        for (SpecHierarchyRoot root : roots) {
            // A fresh set per root, since checkHierarchy removes from it.
            Collection<SpecObject> missingInHierarchy = new HashSet<SpecObject>(specGroup.getSpecObjects());
            boolean missingItemsInSpecGroup = checkHierarchy(missingInHierarchy, root.getChildren());
            if (missingInHierarchy.isEmpty() && !missingItemsInSpecGroup) {
                perfectMatches.add(root);
            } else if (missingInHierarchy.isEmpty() && missingItemsInSpecGroup) {
                incompleteSpecGroup.add(root);
            } else if (!missingInHierarchy.isEmpty() && !missingItemsInSpecGroup) {
                incompleteHierarchy.add(root);
            }
        }
    }

    /**
     * Depth-first walk. remove returns false when the node's object is not in the set, either
     * because it lies outside the group or because an earlier node already struck it, so an object
     * placed twice also sets the flag. The non-short-circuit |= keeps walking every subtree after
     * the flag is set, so all group objects still get struck out.
     */
    private boolean checkHierarchy(Collection<SpecObject> missingInHierarchy, EList<SpecHierarchy> children) {
        boolean missingItemsInSpecGroup = false;
        for (SpecHierarchy child : children) {
            missingItemsInSpecGroup |= !missingInHierarchy.remove(child.getObject());
            missingItemsInSpecGroup |= checkHierarchy(missingInHierarchy, child.getChildren());
        }
        return missingItemsInSpecGroup;
    }

    @Override
    protected @NotNull List<SpecHierarchy> getRootHierarchies() {
        return specHierarchyRoot.getChildren();
    }

    @Override
    protected @NotNull String getObjectIdentifier(@NotNull SpecHierarchy hierarchyNode) {
        return hierarchyNode.getObject().getIdentifier();
    }

    @Override
    protected @NotNull List<SpecHierarchy> getChildHierarchies(@NotNull SpecHierarchy hierarchyNode) {
        return hierarchyNode.getChildren();
    }

    @Override
    public @NotNull Collection<? extends ISpecObjectWrapper<AttributeValue, XhtmlContentAny>> getSpecObjects() {
        Collection<SpecObject> specObjects = specGroup.getSpecObjects();
        Collection<SpecObjectWrapper> result = new ArrayList<SpecObjectWrapper>(specObjects.size());
        for (SpecObject specObject : specObjects) {
            result.add(new SpecObjectWrapper(specObject, attributeMap, this));
        }
        return result;
    }

    @Override
    protected @NotNull Collection<Option> loadAllTypes() {
        Collection<SpecType> specTypes = new HashSet<SpecType>(rif.getSpecTypes());
        for (SpecHierarchyRoot specGroupHierarchyRoot : rif.getSpecHierarchyRoots()) {
            specTypes.remove(specGroupHierarchyRoot.getType());
        }
        for (SpecGroup specGroup : rif.getSpecGroups()) {
            specTypes.remove(specGroup.getType());
            for (RelationGroup relationGroup : specGroup.getRelationGroups()) {
                specTypes.remove(relationGroup.getRelationType());
            }
        }
        for (SpecHierarchyRoot specHierarchyRoot : rif.getSpecHierarchyRoots()) {
            specTypes.remove(specHierarchyRoot.getType());
        }
        for (SpecRelation specRelation : rif.getSpecRelations()) {
            specTypes.remove(specRelation.getType());
        }
        Collection<Option> allTypes = new ArrayList<Option>(specTypes.size());
        for (SpecType specType : specTypes) {
            for (AttributeDefinition attributeDefinition : specType.getSpecAttributes()) {
                attributeMap.put(attributeDefinition.getIdentifier(), attributeDefinition);
            }
            allTypes.add(new Option(specType.getIdentifier(), specType.getLongName()));
        }
        return allTypes;
    }

    @Override
    protected @NotNull Collection<Option> loadUsedTypes() {
        Collection<Option> usedTypes = new HashSet<Option>();
        for (SpecObject specObject : specGroup.getSpecObjects()) {
            SpecType type = specObject.getType();
            usedTypes.add(new Option(type.getIdentifier(), type.getLongName()));
        }
        return usedTypes;
    }

    @Override
    protected @NotNull Collection<FieldDefinition> loadDefinedFields(@NotNull String typeId) {
        Collection<FieldDefinition> definedFields = new ArrayList<FieldDefinition>();
        EList<AttributeDefinition> specAttributes = specTypes.get(typeId).getSpecAttributes();
        for (AttributeDefinition attributeDefinition : specAttributes) {
            try {
                DatatypeDefinition type = RifUtil.getDatatypeDefinition(attributeDefinition);
                String typeName = null;
                if (type instanceof DatatypeDefinitionString) {
                    typeName = "string";
                } else if (type instanceof DatatypeDefinitionDate) {
                    // Only W3C-format dates map; any other date format leaves typeName null and is
                    // reported as unsupported.
                    if (((DatatypeDefinitionDate) type).getFormat() == DatatypeDefinitionDateFormatEnum.W3C) {
                        typeName = "date-time";
                    }
                } else if (type instanceof DatatypeDefinitionInteger) {
                    typeName = "integer";
                } else if (type instanceof DatatypeDefinitionReal) {
                    typeName = "float";
                } else if (type instanceof DatatypeDefinitionDocument) {
                    typeName = "rich-text";
                }
                String id = attributeDefinition.getIdentifier();
                String longName = attributeDefinition.getLongName();
                // Enumerations are checked after the chain above, so their null typeName does not
                // make them unsupported.
                if (type instanceof DatatypeDefinitionEnumeration) {
                    // A null multi-valued flag counts as false; a cast failure here is caught
                    // below and logged as an unexpected error.
                    boolean multiValued = Boolean.TRUE.equals(((AttributeDefinitionEnumeration) attributeDefinition).getMultiValued());
                    OptionFieldDefinition optionFieldDefinition = new OptionFieldDefinition(id, longName, "option", false, multiValued, loadAvailableValues((DatatypeDefinitionEnumeration) type));
                    definedFields.add(optionFieldDefinition);
                } else if (typeName == null) {
                    logError(attributeDefinition, "Unsupported attribute type.", null);
                } else {
                    definedFields.add(new FieldDefinition(id, longName, typeName, false, false));
                }
            } catch (Exception e) {
                logError(attributeDefinition, "Unexpected error.", e);
            }
        }
        return definedFields;
    }

    /**
     * Each enum literal becomes an Option of its identifier and long name.
     */
    private Collection<Option> loadAvailableValues(@NotNull DatatypeDefinitionEnumeration enumType) {
        Collection<Option> availableValues = new HashSet<Option>();
        for (EnumValue specifiedValue : enumType.getSpecifiedValues()) {
            availableValues.add(new Option(specifiedValue.getIdentifier(), specifiedValue.getLongName()));
        }
        return availableValues;
    }

    private void logError(@NotNull AttributeDefinition attributeDefinition, @NotNull String error, @Nullable Exception e) {
        logger.error("Error loading atribute definition for " + attributeDefinition.getIdentifier() + " (" + attributeDefinition.getLongName() + "): " + error, e);
    }

    @Override
    protected @NotNull Collection<Option> loadRelationTypes() {
        Collection<Option> relationTypes = new HashSet<Option>();
        for (RelationGroup relationGroup : specGroup.getRelationGroups()) {
            SpecType relationType = relationGroup.getRelationType();
            if (relationType != null) {
                String name = relationType.getLongName();
                if (name == null || name.isEmpty()) {
                    name = relationGroup.getLongName();
                }
                relationTypes.add(new Option(relationType.getIdentifier(), name));
            }
        }
        return relationTypes;
    }

    @Override
    public @NotNull Map<String, Collection<Relation>> loadRelations() {
        if (relationMap == null) {
            relationMap = new HashMap<String, Collection<Relation>>();
            for (RelationGroup relationGroup : specGroup.getRelationGroups()) {
                EList<SpecRelation> specRelations = relationGroup.getSpecRelations();
                for (SpecRelation specRelation : specRelations) {
                    String source = specRelation.getSource().getIdentifier();
                    Collection<Relation> relations = relationMap.get(source);
                    if (relations == null) {
                        relations = new ArrayList<Relation>();
                        relationMap.put(source, relations);
                    }
                    relations.add(new Relation(specRelation.getType().getIdentifier(), specRelation.getTarget().getIdentifier()));
                }
            }
        }
        return relationMap;
    }

    @Override
    protected @NotNull ISpecObjectWrapper<AttributeValue, XhtmlContentAny> createSpecObjectWrapperInternal(@NotNull String typeId, @NotNull SpecHierarchy specHierarchy) {
        SpecObject specObject = FACTORY.createSpecObject();
        SpecType specType = specTypes.get(typeId);
        if (specType == null) {
            throw new SynchronizationException("Invalid type: " + typeId);
        }
        specObject.setType(specType);
        specObject.setDesc(specObject.getIdentifier() + "_desc");
        specObject.setLastChange(XmlCalendarHelper.now());
        rif.getSpecObjects().add(specObject);
        specGroup.getSpecObjects().add(specObject);

        specHierarchy.setObject(specObject);

        return new SpecObjectWrapper(specObject, attributeMap, this);
    }

    @Override
    public SpecHierarchy createSpecHierarchy() {
        SpecHierarchy specHierarchy = FACTORY.createSpecHierarchy();
        specHierarchy.setDesc("cydevia_spec_hierarchy_desc");
        specHierarchy.setLongName("cydevia_spec_hierarchy_longname");
        specHierarchy.setLastChange(XmlCalendarHelper.now());
        return specHierarchy;
    }

    @Nullable
    private RelationGroup getRelationGroup(@NotNull String relationTypeId) {
        if (relationGroupMap == null) {
            relationGroupMap = new HashMap<String, RelationGroup>();
            for (RelationGroup relationGroup : specGroup.getRelationGroups()) {
                if (relationGroup.getRelationType() != null) {
                    relationGroupMap.put(relationGroup.getRelationType().getIdentifier(), relationGroup);
                }
            }
        }
        return relationGroupMap.get(relationTypeId);
    }

    @Override
    public boolean deleteSpecObject(@NotNull String id) {
        for (SpecObject specObject : rif.getSpecObjects()) {
            if (id.equals(specObject.getIdentifier())) {
                // iterate over a copy, removeRelation modifies the underlying collection
                for (Relation specRelation : new ArrayList<Relation>(getRelationsFor(specObject))) {
                    // The UpdateResult is thrown away, so errors for unknown relation types go
                    // unreported here.
                    removeRelation(specObject, specRelation, new UpdateResult(null));
                }
                // Relations that point at the object go as well, from the document list, every
                // relation group and the cache. Targets are compared by identifier, since
                // addRelation gives each relation its own target object.
                for (Iterator<SpecRelation> iterator = rif.getSpecRelations().iterator(); iterator.hasNext();) {
                    SpecRelation specRelation = iterator.next();
                    if (id.equals(specRelation.getTarget().getIdentifier())) {
                        iterator.remove();
                        for (SpecGroup specGroup : rif.getSpecGroups()) {
                            for (RelationGroup relationGroup : specGroup.getRelationGroups()) {
                                relationGroup.getSpecRelations().remove(specRelation);
                            }
                        }
                        // This may build the relation cache if it does not exist yet.
                        Collection<Relation> cached = loadRelations().get(specRelation.getSource().getIdentifier());
                        if (cached != null) {
                            cached.remove(new Relation(specRelation.getType().getIdentifier(), id));
                        }
                    }
                }
                for (SpecGroup specGroup : rif.getSpecGroups()) {
                    for (Iterator<SpecObject> iterator = specGroup.getSpecObjects().iterator(); iterator.hasNext();) {
                        // Removes every entry equal to the object, not just the first.
                        if (iterator.next().equals(specObject)) {
                            iterator.remove();
                        }
                    }
                }

                // Every node that references the object goes, in every hierarchy root.
                for (SpecHierarchyRoot root : rif.getSpecHierarchyRoots()) {
                    // Each call removes at most one node and stops, so every pass starts a fresh
                    // iterator from the root's children.
                    while (removeItemFromHierarchy(root.getChildren().iterator(), specObject.getIdentifier())) {
                        // Repeat until no hierarchy node references the object any more.
                    }
                }

                // The document entry goes last, after all lookups by this object and its
                // identifier above.
                rif.getSpecObjects().remove(specObject);
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search that removes the first node whose object has the identifier, taking its
     * whole subtree with it, and returns true at once. Example: in tree A with child B with child
     * C, deleting B's object removes both B and C from the tree.
     */
    private boolean removeItemFromHierarchy(@NotNull Iterator<SpecHierarchy> hierarchyIterator, @NotNull String specObjectIdentifier) {
        while (hierarchyIterator.hasNext()) {
            SpecHierarchy hierarchyItem = hierarchyIterator.next();
            if (specObjectIdentifier.equals(hierarchyItem.getObject().getIdentifier())) {
                hierarchyIterator.remove();
                return true;
            }
            if (!hierarchyItem.getChildren().isEmpty()) {
                boolean wasFoundInChildren = removeItemFromHierarchy(hierarchyItem.getChildren().iterator(), specObjectIdentifier);
                if (wasFoundInChildren) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The cache is updated first, whether or not the type is known. For a known group a
     * SpecRelation is built whose target is a new SpecObject carrying only the target identifier,
     * not the document's object, which is why removals compare targets by identifier. The relation
     * joins both the group and the document lists.
     */
    public void addRelation(@NotNull SpecObject source, @NotNull Relation relation, @NotNull UpdateResult result) {
        getRelationsFor(source).add(relation);
        RelationGroup relationGroup = getRelationGroup(relation.getRole());
        if (relationGroup == null) {
            result.addError("relations", "Invalid relation type: " + relation.getRole());
        } else {
            SpecObject target = FACTORY.createSpecObject();
            target.setIdentifier(relation.getTargetId());
            SpecRelation specRelation = FACTORY.createSpecRelation();
            specRelation.setSource(source);
            specRelation.setTarget(target);
            specRelation.setType(relationGroup.getRelationType());
            specRelation.setLastChange(XmlCalendarHelper.now());
            relationGroup.getSpecRelations().add(specRelation);
            rif.getSpecRelations().add(specRelation);
        }
    }

    @NotNull
    private Collection<Relation> getRelationsFor(@NotNull SpecObject source) {
        Map<String, Collection<Relation>> loadRelations = loadRelations();
        Collection<Relation> relations = loadRelations.get(source.getIdentifier());
        if (relations == null) {
            relations = new ArrayList<Relation>();
            loadRelations.put(source.getIdentifier(), relations);
        }
        return relations;
    }

    public void removeRelation(@NotNull SpecObject source, @NotNull Relation relation, @NotNull UpdateResult result) {
        // The cache entry goes before the type and target checks, so it is removed even when an
        // error is reported below.
        getRelationsFor(source).remove(relation);
        RelationGroup relationGroup = getRelationGroup(relation.getRole());
        if (relationGroup == null) {
            result.addError("relations", "Invalid relation type: " + relation.getRole());
        } else {
            if (relation.getTargetId() != null) {
                for (Iterator<SpecRelation> iterator = rif.getSpecRelations().iterator(); iterator.hasNext();) {
                    SpecRelation specRelation = iterator.next();
                    // Matches the same source object, the same target identifier and the group's
                    // relation type. Every matching relation is removed from the document list and
                    // from the relation group.
                    if (source.equals(specRelation.getSource())
                            && relation.getTargetId().equals(specRelation.getTarget().getIdentifier())
                            && relationGroup.getRelationType().equals(specRelation.getType())) {
                        iterator.remove();
                        relationGroup.getSpecRelations().remove(specRelation);
                    }
                }
            } else {
                // Only reached with a null target identifier, so the message always shows null.
                result.addError("relations", "No Target object for relation with id " + relation.getTargetId() + " set.");
            }
        }
    }

    @Override
    protected @NotNull String getSpecificationName() {
        return specGroup.getLongName();
    }

    @Override
    protected @NotNull String getSpecificationId() {
        return specGroup.getIdentifier();
    }

}
