/*
 * Adapts one RIF 1.2 SpecGroup inside a RIFContent document to the generic specification wrapper.
 * The constructor indexes every spec type by identifier and picks the SpecHierarchyRoot whose tree
 * best matches the group's objects; that tree then serves as the object hierarchy. Types and
 * attribute definitions are turned into options and field definitions. Creating or deleting
 * objects and relations edits the EMF model directly and keeps the document lists, the group
 * lists, the relation groups, the hierarchy trees and the relation cache in step. Relations and
 * relation groups are indexed lazily on first use. attributeMap is filled only by loadAllTypes and
 * is shared with every SpecObjectWrapper this class creates.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif12;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.OptionFieldDefinition;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.reqif.internal.AbstractSpecificationWrapper;
import com.cydevia.synchronizer.proxy.reqif.internal.ISpecObjectWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.rif12.EA_AUTOSARM2_Types_Package.DatatypeDefinitionDateFormatEnum;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeDefinition;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeDefinitionEnumeration;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeValue;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinition;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionDate;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionDocument;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionEnumeration;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionInteger;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionReal;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionString;
import org.eclipse.rmf.rif12.ExchangeFile.EnumValue;
import org.eclipse.rmf.rif12.ExchangeFile.ExchangeFileFactory;
import org.eclipse.rmf.rif12.ExchangeFile.RIFContent;
import org.eclipse.rmf.rif12.ExchangeFile.RelationGroup;
import org.eclipse.rmf.rif12.ExchangeFile.SpecGroup;
import org.eclipse.rmf.rif12.ExchangeFile.SpecGroupHierarchyRoot;
import org.eclipse.rmf.rif12.ExchangeFile.SpecHierarchy;
import org.eclipse.rmf.rif12.ExchangeFile.SpecHierarchyRoot;
import org.eclipse.rmf.rif12.ExchangeFile.SpecObject;
import org.eclipse.rmf.rif12.ExchangeFile.SpecRelation;
import org.eclipse.rmf.rif12.ExchangeFile.SpecType;
import org.eclipse.rmf.rif12.resource.extensions.XhtmlContentAny;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type arguments bind the abstract wrapper's hierarchy node, attribute value and rich-text
 * content types to their RIF 1.2 model classes.
 */
public class SpecificationWrapper extends
        AbstractSpecificationWrapper<SpecHierarchy, AttributeValue, XhtmlContentAny> {
    /**
     * EMF factory singleton used to create every new SpecObject, SpecHierarchy and SpecRelation
     * that this class adds to the document.
     */
    private static final ExchangeFileFactory FACTORY = ExchangeFileFactory.eINSTANCE;

    @NotNull
    private final SpecGroup specGroup;
    @NotNull
    private final RIFContent rifContent;
    @NotNull
    private final ILogger logger;

    /**
     * Maps attribute definition identifiers to their definitions across all types seen by
     * loadAllTypes. If two types share an identifier, the one visited later overwrites the earlier
     * entry. Wrappers hold this same map instance, so what they can resolve depends on whether
     * loadAllTypes has already run.
     */
    @NotNull
    private final Map<String, AttributeDefinition> attributeMap = new HashMap<>();
    /**
     * Stays null until the first getRelationGroup call, then holds the group's relation groups
     * keyed by relation-type identifier. Relation groups added after that call are not indexed.
     */
    private Map<String, RelationGroup> relationGroupMap;
    /**
     * Holds every spec type in the document, keyed by identifier, and is filled once in the
     * constructor. loadDefinedFields and createSpecObjectWrapperInternal resolve type ids here.
     */
    @NotNull
    private final Map<String, SpecType> specTypes = new HashMap<>();
    /**
     * Chosen once at construction time and never re-evaluated, even after objects are added or
     * deleted.
     */
    @NotNull
    private final SpecHierarchyRoot specHierarchyRoot;

    public SpecificationWrapper(
            @NotNull SpecGroup specGroup, @NotNull RIFContent rifContent, @NotNull ILogger logger) {
        this.specGroup = specGroup;
        this.rifContent = rifContent;
        this.logger = logger;
        for (SpecType specType : rifContent.getSpecTypes()) {
            specTypes.put(specType.getIdentifier(), specType);
        }
        // Must come after the fields above are assigned, because the search reads specGroup,
        // rifContent and logger.
        this.specHierarchyRoot = findSpecHierarchyRoot();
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
            // The lists are filled in document order, so "first" means the earliest matching root
            // in the document.
            specHierarchyRoot = perfectMatches.iterator().next();
        } else if (!incompleteHierarchy.isEmpty()) {
            logger.warn("No SpecHierarchy containing all SpecObjects in the selected SpecGroup found. Using first SpecHierarchy that contains no objects that don't belong to the SpecGroup.");
            specHierarchyRoot = incompleteHierarchy.iterator().next();
        } else if (!incompleteSpecGroup.isEmpty()) {
            logger.warn("No SpecHierarchy containing only SpecObjects in the selected SpecGroup found. Using first SpecHierarchy that contains all objects from the SpecGroup and also other objects.");
            specHierarchyRoot = incompleteSpecGroup.iterator().next();
        } else {
            // With no roots at all there is nothing to fall back on, so the export is aborted with
            // a SynchronizationException.
            if (rifContent.getSpecHierarchyRoots().isEmpty()) {
                throw new SynchronizationException(
                        "Can't export to RIF document without a SpecHierarchyRoot.");
            }
            logger.error("Failed to locate the right SpecHierarchy for the selected SpecGroup. Using the first SpecHierarchy in the document.");
            specHierarchyRoot = rifContent.getSpecHierarchyRoots().iterator().next();
        }
        return specHierarchyRoot;
    }

    /**
     * Sorts each root by comparing its tree against the group. For example, take a group {A, B}. A
     * tree A→B is a perfect match. A tree holding only A goes to incompleteHierarchy. A tree A, B,
     * C goes to incompleteSpecGroup. A tree A, C is added nowhere.
     */
    private void loadSpecHierarchyMatches(@NotNull Collection<SpecHierarchyRoot> perfectMatches,
            @NotNull Collection<SpecHierarchyRoot> incompleteHierarchy,
            @NotNull Collection<SpecHierarchyRoot> incompleteSpecGroup) {
        Collection<SpecHierarchyRoot> roots = rifContent.getSpecHierarchyRoots();
        for (SpecHierarchyRoot root : roots) {
            // A fresh copy is made for each root because checkHierarchy removes entries from it
            // while walking.
            Collection<SpecObject> missingInHierarchy = new HashSet<SpecObject>(
                    specGroup.getSpecObjects());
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

    //@formatter:off
    private boolean checkHierarchy(Collection<SpecObject> missingInHierarchy, EList<SpecHierarchy> children) {
        // Walks the subtree depth-first and removes each referenced object from
        // missingInHierarchy. It returns true if any node's object could not be removed. That
        // happens when the object is outside the group, and also when an earlier node already
        // referenced it.
        boolean missingItemsInSpecGroup = false;
        for (SpecHierarchy child : children) {
            missingItemsInSpecGroup = missingItemsInSpecGroup | //Do not short-circuit - we want to be thorough
               !missingInHierarchy.remove(child.getObject());
            // The recursion runs for every child whatever the result so far, so every object in
            // the subtree gets removed from the set.
            missingItemsInSpecGroup = missingItemsInSpecGroup |
                checkHierarchy(missingInHierarchy, child.getChildren());
        }
        return missingItemsInSpecGroup;
    }
    //@formatter:on

    @Override
    @NotNull
    protected List<SpecHierarchy> getRootHierarchies() {
        // Returns the live child list of the root chosen in the constructor.
        return specHierarchyRoot.getChildren();
    }

    @Override
    @NotNull
    protected String getObjectIdentifier(@NotNull SpecHierarchy hierarchyNode) {
        // Every hierarchy node reaching here is expected to reference an object; the identifier is
        // the SpecObject's, not the node's.
        return hierarchyNode.getObject().getIdentifier();
    }

    @Override
    @NotNull
    protected List<SpecHierarchy> getChildHierarchies(@NotNull SpecHierarchy hierarchyNode) {
        return hierarchyNode.getChildren();
    }

    @Override
    @NotNull
    public Collection<? extends ISpecObjectWrapper<AttributeValue, XhtmlContentAny>> getSpecObjects() {
        Collection<SpecObject> specObjects = specGroup.getSpecObjects();
        // Each call builds new wrappers, all sharing attributeMap and this wrapper as their
        // parent.
        Collection<SpecObjectWrapper> result = new ArrayList<SpecObjectWrapper>(specObjects.size());
        for (SpecObject specObject : specObjects) {
            result.add(new SpecObjectWrapper(specObject, attributeMap, this));
        }
        return result;
    }

    /**
     * Starts from all document types and removes those used by spec-group hierarchy roots, spec
     * groups, relation groups, spec hierarchy roots and relations. It then adds back the type of
     * every SpecObject, so a type shared by an object and, say, a relation is kept. As a side
     * effect it loads the attributes of each remaining type into attributeMap.
     */
    @Override
    @NotNull
    protected Collection<Option> loadAllTypes() {
        //@formatter:off
        Collection<SpecType> specTypes = new HashSet<SpecType>(rifContent.getSpecTypes()); //remove all SpecTypes that are used by a SpecGroupHierarchyRoot, SpecGroup, RelationGroup, SpecHierarchyRoot or SpecRelation
        for (SpecGroupHierarchyRoot specGroupHierarchyRoot : rifContent.getSpecGroupHierarchyRoots()) { specTypes.remove(specGroupHierarchyRoot.getType()); }
        for (SpecGroup specGroup : rifContent.getSpecGroups()) { 
            specTypes.remove(specGroup.getType()); 
            for (RelationGroup relationGroup : specGroup.getRelationGroups()) { specTypes.remove(relationGroup.getRelationType()); } 
        }
        for (SpecHierarchyRoot specHierarchyRoot : rifContent.getSpecHierarchyRoots()) { specTypes.remove(specHierarchyRoot.getType()); } 
        for (SpecRelation specRelation : rifContent.getSpecRelations()) { specTypes.remove(specRelation.getType()); } 
        for (SpecObject specObject : rifContent.getSpecObjects()) {
            specTypes.add(specObject.getType());
        }
        // specTypes here is a HashSet, so the order of the returned options is unspecified.
        Collection<Option> allTypes = new ArrayList<Option>(specTypes.size());
        for (SpecType specType : specTypes) {
            for (AttributeDefinition attributeDefinition : specType.getSpecAttributes()) {
                attributeMap.put(attributeDefinition.getIdentifier(), attributeDefinition);
            }
            allTypes.add(new Option(specType.getIdentifier(), specType.getLongName()));
        }
        return allTypes;
        //@formatter:on
    }

    @Override
    @NotNull
    protected Collection<Option> loadUsedTypes() {
        // Gives one Option per object in the group; the HashSet collapses repeats only as far as
        // Option's equals and hashCode allow.
        Collection<Option> usedTypes = new HashSet<Option>();
        for (SpecObject specObject : specGroup.getSpecObjects()) {
            SpecType type = specObject.getType();
            usedTypes.add(new Option(type.getIdentifier(), type.getLongName()));
        }
        return usedTypes;
    }

    @Override
    @NotNull
    protected Collection<FieldDefinition> loadDefinedFields(@NotNull String typeId) {
        Collection<FieldDefinition> definedFields = new ArrayList<FieldDefinition>();
        // typeId must name a type in specTypes. This lookup sits outside the per-attribute try
        // block, so it is not caught and logged there.
        EList<AttributeDefinition> specAttributes = specTypes.get(typeId).getSpecAttributes();
        for (AttributeDefinition attributeDefinition : specAttributes) {
            try {
                DatatypeDefinition type = RifUtil.getDatatypeDefinition(attributeDefinition);
                // Remains null for enumerations, which are handled separately below, and for any
                // unmapped datatype, including dates in a non-W3C format.
                String typeName = null;
                if (type instanceof DatatypeDefinitionString) {
                    typeName = "string";
                } else if (type instanceof DatatypeDefinitionDate) {
                    //Only date attributes in W3C format are mapped to date fields
                    if (((DatatypeDefinitionDate) type)
                            .getFormat() == DatatypeDefinitionDateFormatEnum.W3C) {
                        typeName = "date";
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
                // The enumeration branch is checked before the null-typeName branch because
                // enumerations never set typeName. The cast assumes an enumeration datatype comes
                // with an enumeration attribute definition; a mismatch would be caught below and
                // logged.
                if (type instanceof DatatypeDefinitionEnumeration) {
                    //@formatter:off
                    boolean multiValued = Boolean.TRUE.equals(((AttributeDefinitionEnumeration)attributeDefinition).getMultiValued());
                    // getMultiValued may return null; Boolean.TRUE.equals treats that as
                    // single-valued.
                    OptionFieldDefinition optionFieldDefinition = new OptionFieldDefinition(
                            id, 
                            longName, 
                            "option", 
                            false, 
                            multiValued, 
                            loadAvailableValues((DatatypeDefinitionEnumeration)type));
                    definedFields.add(optionFieldDefinition);
                    //@formatter:on
                } else if (typeName == null) {
                    // The attribute is logged and left out of the result; the loop continues with
                    // the next one.
                    logError(attributeDefinition, "Unsupported attribute type.", null);
                } else {
                    definedFields.add(
                            new FieldDefinition(id, longName, typeName, false, false));
                }
            } catch (Exception e) { // It's good to log an error on an invalid spec attribute, but it shouldn't stop us from downloading the document
                // The failing attribute is omitted, and the remaining attributes are still
                // processed.
                logError(attributeDefinition, "Unexpected error.", e);
            }
        }
        return definedFields;
    }

    /**
     * Each specified EnumValue becomes one option, using its identifier as the id and its long
     * name as the label.
     */
    private Collection<Option> loadAvailableValues(
            @NotNull DatatypeDefinitionEnumeration enumType) {
        Collection<Option> availableValues = new HashSet<Option>();
        for (EnumValue specifiedValue : enumType.getSpecifiedValues()) {
            availableValues.add(new Option(specifiedValue.getIdentifier(), specifiedValue.getLongName()));
        }
        return availableValues;
    }

    private void logError(@NotNull AttributeDefinition attributeDefinition,
            @NotNull String error, @Nullable Exception e) {
        // The message reads "Error loading atribute definition for <id> (<long name>): <error>",
        // with the exception passed along when there is one.
        logger.error(new StringBuilder("Error loading atribute definition for ")
                .append(attributeDefinition.getIdentifier()).append(" (")
                .append(attributeDefinition.getLongName()).append("): ").append(error).toString(),
                e);
    }

    @Override
    @NotNull
    protected Collection<Option> loadRelationTypes() {
        // Only relation groups of this spec group are considered, not those of other groups in the
        // document.
        Collection<Option> relationTypes = new HashSet<Option>();
        for (RelationGroup relationGroup : specGroup.getRelationGroups()) {
            SpecType relationType = relationGroup.getRelationType();
            // The RelationType is an optional attribute so we need to check for null
            if (relationType != null) {
                String name = relationType.getLongName();
                // For example, if the relation type's long name is null or empty and the group's
                // long name is "Satisfies", the option is labelled "Satisfies".
                if (name == null || name.isEmpty()) {
                    name = relationGroup.getLongName();
                }
                relationTypes.add(new Option(relationType.getIdentifier(), name));
            }
        }
        return relationTypes;
    }

    /**
     * Null until loadRelations first runs. It is keyed by source object identifier, and each value
     * lists Relations built from the relation-type identifier and the target identifier.
     */
    private Map<String, Collection<Relation>> relationMap;

    @Override
    @NotNull
    public Map<String, Collection<Relation>> loadRelations() {
        // Built only once. Later changes through addRelation, removeRelation and deleteSpecObject
        // update this map in place rather than rebuilding it.
        if (relationMap == null) {
            relationMap = new HashMap<String, Collection<Relation>>();
            //@formatter:off
            for (RelationGroup relationGroup : specGroup.getRelationGroups()) {
                EList<SpecRelation> specRelations = relationGroup.getSpecRelations();
                for (SpecRelation specRelation : specRelations) {
                    // One source can have several relations, so each identifier maps to a list
                    // that is created on first use.
                    String source = specRelation.getSource().getIdentifier();
                    Collection<Relation> relations = relationMap.get(source);
                    if (relations == null) {
                        relations = new ArrayList<Relation>();
                        relationMap.put(source,relations);
                    }
                    relations.add(
                            new Relation(
                                    specRelation.getType().getIdentifier(),
                                    specRelation.getTarget().getIdentifier()));
                }
            }
            //@formatter:on
        }
        return relationMap;
    }

    @Override
    @NotNull
    protected ISpecObjectWrapper<AttributeValue, XhtmlContentAny> createSpecObjectWrapperInternal(
            @NotNull String typeId, @NotNull SpecHierarchy specHierarchy) {
        // The object is created before the type check; if the check fails, the exception leaves it
        // attached to nothing.
        SpecObject specObject = FACTORY.createSpecObject();
        SpecType specType = specTypes.get(typeId);
        if (specType == null) {
            throw new SynchronizationException("Invalid type: " + typeId);
        }
        specObject.setType(specType);
        rifContent.getSpecObjects().add(specObject);
        specGroup.getSpecObjects().add(specObject);
        // The caller supplies the node, typically from createSpecHierarchy; placing that node in a
        // tree is not done here.
        specHierarchy.setObject(specObject);

        return new SpecObjectWrapper(specObject, attributeMap, this);
    }

    @Override
    public SpecHierarchy createSpecHierarchy() {
        // Returns a new node that is not yet attached to any tree and has no object.
        return FACTORY.createSpecHierarchy();
    }

    @Nullable
    private RelationGroup getRelationGroup(@NotNull String relationTypeId) {
        // Relation groups without a relation type are skipped. If two groups share a type, the
        // later one replaces the earlier.
        if (relationGroupMap == null) {
            relationGroupMap = new HashMap<String, RelationGroup>();
            for (RelationGroup relationGroup : specGroup.getRelationGroups()) {
                if (relationGroup.getRelationType() != null) {
                    relationGroupMap.put(relationGroup.getRelationType().getIdentifier(),
                            relationGroup);
                }
            }
        }
        return relationGroupMap.get(relationTypeId);
    }

    @Nullable
    private SpecObject findSpecObject(@NotNull String id) {
        // Scans every object in the document, not only this group's, so relation targets may
        // belong to other groups.
        for (SpecObject specObject : rifContent.getSpecObjects()) {
            if (id.equals(specObject.getIdentifier())) {
                return specObject;
            }
        }
        return null;
    }

    /**
     * The cache entry is added before validation, so it remains even when an error is reported and
     * no SpecRelation is created.
     */
    public void addRelation(@NotNull SpecObject source, @NotNull Relation relation,
            @NotNull UpdateResult result) {
        getRelationsFor(source).add(relation);

        RelationGroup relationGroup = getRelationGroup(relation.getRole());
        if (relationGroup == null) {
            result.addError("relations", "Invalid relation type: " + relation.getRole());
        } else {
            SpecObject target = findSpecObject(relation.getTargetId());
            if (target == null) {
                result.addError("relations", "Target object for relation with id "
                        + relation.getTargetId() + " not found in document.");
            } else {
                SpecRelation specRelation = FACTORY.createSpecRelation();
                specRelation.setSource(source);
                specRelation.setTarget(target);
                specRelation.setType(relationGroup.getRelationType());
                // The new relation is recorded both in its relation group and in the
                // document-level relation list.
                relationGroup.getSpecRelations().add(specRelation);
                rifContent.getSpecRelations().add(specRelation);
            }
        }
    }

    /**
     * Calls loadRelations so the cache exists, and inserts an empty list for a source that has
     * none yet.
     */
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

    public void removeRelation(@NotNull SpecObject source, @NotNull Relation relation,
            @NotNull UpdateResult result) {
        // Cache removal depends on Relation's equality matching the stored entry.
        getRelationsFor(source).remove(relation);

        RelationGroup relationGroup = getRelationGroup(relation.getRole());
        if (relationGroup == null) {
            result.addError("relations", "Invalid relation type: " + relation.getRole());
        } else {
            SpecObject target = findSpecObject(relation.getTargetId());
            if (target == null) {
                result.addError("relations", "Target object for relation with id "
                        + relation.getTargetId() + " not found in document.");
            } else {
                Iterator<SpecRelation> iterator = rifContent.getSpecRelations().iterator();
                while (iterator.hasNext()) {
                    SpecRelation specRelation = iterator.next();
                    // Matches on source, target and the group's relation type. Every matching
                    // SpecRelation is removed, duplicates included, from both the document and the
                    // group.
                    if (source.equals(specRelation.getSource())
                            && target.equals(specRelation.getTarget())
                            && relationGroup.getRelationType().equals(specRelation.getType())) {
                        iterator.remove();
                        relationGroup.getSpecRelations().remove(specRelation);
                    }
                }
            }
        }
    }

    @Override
    public boolean deleteSpecObject(@NotNull String id) {
        SpecObject specObject = null;
        for (SpecObject potentialObject : rifContent.getSpecObjects()) {
            if (id.equals(potentialObject.getIdentifier())) {
                specObject = potentialObject;
                break;
            }
        }
        if (specObject != null) {
            //Remove relations where the specobject is the source; iterate a copy since removeRelation modifies the list
            for (Relation specRelation : new ArrayList<Relation>(getRelationsFor(specObject))) {
                // Errors from removeRelation go into a throwaway UpdateResult and are not
                // reported.
                removeRelation(specObject, specRelation, new UpdateResult(null));
            }
            //Remove relations where the specobject is the target from the document and all relation groups
            Iterator<SpecRelation> relationIterator = rifContent.getSpecRelations().iterator();
            // Incoming relations are removed from the relation groups of every spec group, not
            // only this one.
            while (relationIterator.hasNext()) {
                SpecRelation specRelation = relationIterator.next();
                if (specObject.equals(specRelation.getTarget())) {
                    relationIterator.remove();
                    for (SpecGroup group : rifContent.getSpecGroups()) {
                        for (RelationGroup relationGroup : group.getRelationGroups()) {
                            relationGroup.getSpecRelations().remove(specRelation);
                        }
                    }
                    // The cache is keyed by the relation's source, and the Relation is built with
                    // the same fields loadRelations uses, so equality can find the stored entry.
                    Collection<Relation> cached = loadRelations().get(
                            specRelation.getSource().getIdentifier());
                    if (cached != null) {
                        cached.remove(new Relation(specRelation.getType().getIdentifier(),
                                specObject.getIdentifier()));
                    }
                }
            }
            //Remove the object from all spec groups
            for (SpecGroup specGroup : rifContent.getSpecGroups()) {
                // The object is dropped from every spec group in the document, including repeated
                // entries within one group.
                Iterator<SpecObject> iterator = specGroup.getSpecObjects().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().equals(specObject)) {
                        iterator.remove();
                    }
                }
            }
            //Remove the object from the hierarchies
            for (SpecHierarchyRoot root : rifContent.getSpecHierarchyRoots()) {
                // Each call removes at most one node, the first found depth-first, and starts from
                // a fresh iterator, hence the loop. Removing a node also detaches its whole
                // subtree.
                while (removeItemFromHierarchy(root.getChildren().iterator(), specObject.getIdentifier())) {
                    // Repeat until no hierarchy node references the object any more.
                }
            }
            // The document-level object is removed last, after all references from groups and
            // hierarchies are gone.
            rifContent.getSpecObjects().remove(specObject);
            return true;
        }
        return false;
    }

    /**
     * Searches depth-first and removes the first node whose object has the given identifier. It
     * returns true once a node is removed; every node visited must reference an object.
     */
    private boolean removeItemFromHierarchy(@NotNull Iterator<SpecHierarchy> iterator,
            @NotNull final String specObjectIdentifier) {
        while (iterator.hasNext()) {
            SpecHierarchy hierarchyItem = iterator.next();
            if (specObjectIdentifier.equals(hierarchyItem.getObject().getIdentifier())) {
                iterator.remove();
                return true;
            } else if (!hierarchyItem.getChildren().isEmpty()) {
                boolean wasFoundInChildren = removeItemFromHierarchy(hierarchyItem.getChildren().iterator(),
                        specObjectIdentifier);
                if (wasFoundInChildren) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    @NotNull
    protected String getSpecificationName() {
        // The name and id come from the spec group, not from the hierarchy root chosen for it.
        return specGroup.getLongName();
    }

    @Override
    @NotNull
    protected String getSpecificationId() {
        return specGroup.getIdentifier();
    }

}
