/*
 * Adapts one ReqIF specification and the content that holds it to the synchronizer's generic
 * specification model: it exposes the hierarchy, objects, types, fields and relations, and it
 * creates or deletes objects in place. Reading walks the specification's SpecHierarchy tree
 * depth-first, while relations, spec types and spec objects come from the shared ReqIFContent.
 * Three caches link the steps. loadAllTypes fills the object-type and relation-type maps, and
 * loadDefinedFields fills the attribute-definition map that is handed to each SpecObjectWrapper
 * built here. So loadAllTypes has to run before fields are loaded, objects are created or relation
 * types are looked up, and loadDefinedFields has to run before attribute lookups can succeed.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.reqif;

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
import org.eclipse.rmf.reqif10.AttributeDefinition;
import org.eclipse.rmf.reqif10.AttributeDefinitionEnumeration;
import org.eclipse.rmf.reqif10.AttributeDefinitionString;
import org.eclipse.rmf.reqif10.AttributeDefinitionXHTML;
import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.EnumValue;
import org.eclipse.rmf.reqif10.RelationGroup;
import org.eclipse.rmf.reqif10.ReqIF10Factory;
import org.eclipse.rmf.reqif10.ReqIFContent;
import org.eclipse.rmf.reqif10.SpecHierarchy;
import org.eclipse.rmf.reqif10.SpecObject;
import org.eclipse.rmf.reqif10.SpecObjectType;
import org.eclipse.rmf.reqif10.SpecRelation;
import org.eclipse.rmf.reqif10.SpecRelationType;
import org.eclipse.rmf.reqif10.SpecType;
import org.eclipse.rmf.reqif10.Specification;
import org.eclipse.rmf.reqif10.XhtmlContent;
import org.eclipse.rmf.reqif10.impl.AttributeDefinitionBooleanImpl;
import org.eclipse.rmf.reqif10.impl.AttributeDefinitionDateImpl;
import org.eclipse.rmf.reqif10.impl.AttributeDefinitionIntegerImpl;
import org.eclipse.rmf.reqif10.impl.AttributeDefinitionRealImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Binds the superclass's three type parameters to SpecHierarchy as the tree node, AttributeValue
 * as the value type and XhtmlContent as rich text.
 */
public final class SpecificationWrapper extends AbstractSpecificationWrapper<SpecHierarchy, AttributeValue, XhtmlContent> {

    /**
     * Object types by identifier, filled by loadAllTypes; loadDefinedFields and
     * createSpecObjectWrapperInternal resolve type ids through it.
     */
    @NotNull
    private final Map<String, SpecObjectType> specObjectTypes = new HashMap<>();
    /**
     * Relation types by identifier, filled by loadAllTypes and read by loadRelationTypes and
     * getRelationType, so both see nothing before that call.
     */
    @NotNull
    private final Map<String, SpecRelationType> relationTypes = new HashMap<>();
    /**
     * Attribute definitions by identifier, added to by each loadDefinedFields call, including
     * definitions of unsupported kinds; this map instance is passed to every SpecObjectWrapper
     * built here.
     */
    @NotNull
    private final Map<String, AttributeDefinition> reqIFDefinitions = new HashMap<>();
    /**
     * The specification whose hierarchy is traversed; other specifications in the content are
     * touched only when an object is deleted.
     */
    @NotNull
    private final Specification specification;
    /**
     * Container shared by all specifications: spec types, spec objects and relations are read from
     * and written to it, not to the specification.
     */
    @NotNull
    private final ReqIFContent reqIfContent;
    @NotNull
    private final ILogger logger;

    /**
     * Only stores the references; all three caches start empty and are filled by the load methods.
     */
    public SpecificationWrapper(@NotNull final Specification specification, @NotNull final ReqIFContent reqIfContent, @NotNull final ILogger logger) {
        super();
        this.specification = specification;
        this.reqIfContent = reqIfContent;
        this.logger = logger;
    }

    @Override
    @NotNull
    protected List<SpecHierarchy> getRootHierarchies() {
        return specification.getChildren();
    }

    @NotNull
    @Override
    protected String getObjectIdentifier(@NotNull final SpecHierarchy hierarchyNode) {
        return hierarchyNode.getObject().getIdentifier();
    }

    @NotNull
    @Override
    protected List<SpecHierarchy> getChildHierarchies(@NotNull final SpecHierarchy hierarchyNode) {
        return hierarchyNode.getChildren();
    }

    /**
     * Flattens the hierarchy in pre-order, so a parent's wrapper comes before those of its
     * children; an object placed under two hierarchy nodes gets two wrappers.
     */
    @NotNull
    @Override
    public Collection<SpecObjectWrapper> getSpecObjects() {
        final Collection<SpecObjectWrapper> specObjects = new ArrayList<>();
        loadSpecObjects(specObjects, getRootHierarchies());
        return specObjects;
    }

    private void loadSpecObjects(final Collection<SpecObjectWrapper> specObjects, final List<SpecHierarchy> hierarchies) {
        for (SpecHierarchy specHierarchy : hierarchies) {
            specObjects.add(new SpecObjectWrapper(specHierarchy.getObject(), reqIFDefinitions, this));
            // Children are visited right after their parent: root R with children C1 and C2, where
            // C1 has child D, yields R, C1, D, C2.
            loadSpecObjects(specObjects, getChildHierarchies(specHierarchy));
        }
    }

    /**
     * Groups every relation in the content, whatever specification its objects belong to, by the
     * identifier of its source object, keeping the relation type identifier and the target
     * identifier. Links A to B of type T1 and A to C of type T2 give one key A with two relations.
     * Objects without outgoing links have no key, and a fresh map is built on each call.
     */
    @NotNull
    @Override
    public Map<String, Collection<Relation>> loadRelations() {
        final Map<String, Collection<Relation>> relationMap = new HashMap<>();
        for (SpecRelation specRelation : reqIfContent.getSpecRelations()) {
            final String source = specRelation.getSource().getIdentifier();
            Collection<Relation> relations = relationMap.get(source);
            if (relations == null) {
                relations = new ArrayList<>();
                relationMap.put(source, relations);
            }
            relations.add(new Relation(specRelation.getType().getIdentifier(), specRelation.getTarget().getIdentifier()));
        }
        return relationMap;
    }

    /**
     * Returns only object types as options. Relation types are cached in relationTypes but left
     * out of the result, and spec types of any other kind are ignored. A repeated call overwrites
     * entries with the same identifier and does not clear the maps.
     */
    @NotNull
    @Override
    protected Collection<Option> loadAllTypes() {
        final Collection<Option> allTypes = new HashSet<>();
        for (SpecType specType : reqIfContent.getSpecTypes()) {
            if (specType instanceof SpecRelationType) {
                final SpecRelationType relationType = (SpecRelationType) specType;
                relationTypes.put(relationType.getIdentifier(), relationType);
            }
            else if (specType instanceof SpecObjectType) {
                allTypes.add(new Option(specType.getIdentifier(), specType.getLongName()));
                specObjectTypes.put(specType.getIdentifier(), (SpecObjectType) specType);
            }
        }
        return allTypes;
    }

    /**
     * Collects the types of the objects actually placed in this specification's tree, nested nodes
     * included, so types used only in other specifications or by unplaced objects are left out.
     */
    @NotNull
    @Override
    protected Collection<Option> loadUsedTypes() {
        final Collection<Option> usedTypes = new HashSet<>();
        loadUsedTypes(usedTypes, specification.getChildren());
        return usedTypes;
    }

    private void loadUsedTypes(@NotNull final Collection<Option> usedTypes, @NotNull final EList<SpecHierarchy> hierarchies) {
        for (SpecHierarchy hierarchy : hierarchies) {
            final SpecObjectType type = hierarchy.getObject().getType();
            usedTypes.add(new Option(type.getIdentifier(), type.getLongName()));
            loadUsedTypes(usedTypes, hierarchy.getChildren());
        }
    }

    /**
     * Maps each attribute definition of the given object type to a field tagged string, option,
     * rich-text, boolean, date-time, integer or float. It depends on loadAllTypes having filled
     * specObjectTypes: for an unknown typeId the lookup returns null, and dereferencing it throws
     * NullPointerException.
     */
    @Override
    @NotNull
    protected Collection<FieldDefinition> loadDefinedFields(@NotNull final String typeId) {
        final Collection<AttributeDefinition> specAttributes = specObjectTypes.get(typeId).getSpecAttributes();
        // The extra slot is only a capacity hint; the list grows as needed.
        final Collection<FieldDefinition> fields = new ArrayList<>(specAttributes.size() + 1);
        for (AttributeDefinition attributeDefinition : specAttributes) {
            if (attributeDefinition instanceof AttributeDefinitionString) {
                final AttributeDefinitionString stringAttribute = (AttributeDefinitionString) attributeDefinition;
                fields.add(new FieldDefinition(stringAttribute.getIdentifier(), stringAttribute.getLongName(), "string", false, false));
            }
            else if (attributeDefinition instanceof AttributeDefinitionEnumeration) {
                final AttributeDefinitionEnumeration enumAttribute = (AttributeDefinitionEnumeration) attributeDefinition;
                // Enumeration fields carry their allowed values as options built from each
                // EnumValue's identifier and long name; only this branch passes isMultiValued as
                // the fifth argument, and every other kind passes false.
                final Collection<EnumValue> specifiedValues = enumAttribute.getType().getSpecifiedValues();
                final Collection<Option> options = new HashSet<>(specifiedValues.size());
                for (EnumValue enumValue : specifiedValues) {
                    options.add(new Option(enumValue.getIdentifier(), enumValue.getLongName()));
                }
                fields.add(new OptionFieldDefinition(enumAttribute.getIdentifier(), enumAttribute.getLongName(), "option", false,
                        enumAttribute.isMultiValued(), options));
            }
            else if (attributeDefinition instanceof AttributeDefinitionXHTML) {
                final AttributeDefinitionXHTML xhtmlAttribute = (AttributeDefinitionXHTML) attributeDefinition;
                fields.add(new FieldDefinition(xhtmlAttribute.getIdentifier(), xhtmlAttribute.getLongName(), "rich-text", false, false));
            }
            else if (attributeDefinition instanceof AttributeDefinitionBooleanImpl) {
                final AttributeDefinitionBooleanImpl booleanAttribute = (AttributeDefinitionBooleanImpl) attributeDefinition;
                fields.add(new FieldDefinition(booleanAttribute.getIdentifier(), booleanAttribute.getLongName(), "boolean", false, false));
            }
            else if (attributeDefinition instanceof AttributeDefinitionDateImpl) {
                final AttributeDefinitionDateImpl dateAttribute = (AttributeDefinitionDateImpl) attributeDefinition;
                fields.add(new FieldDefinition(dateAttribute.getIdentifier(), dateAttribute.getLongName(), "date-time", false, false));
            }
            else if (attributeDefinition instanceof AttributeDefinitionIntegerImpl) {
                final AttributeDefinitionIntegerImpl intAttribute = (AttributeDefinitionIntegerImpl) attributeDefinition;
                fields.add(new FieldDefinition(intAttribute.getIdentifier(), intAttribute.getLongName(), "integer", false, false));
            }
            else if (attributeDefinition instanceof AttributeDefinitionRealImpl) {
                final AttributeDefinitionRealImpl realAttribute = (AttributeDefinitionRealImpl) attributeDefinition;
                fields.add(new FieldDefinition(realAttribute.getIdentifier(), realAttribute.getLongName(), "float", false, false));
            }
            else {
                // An unsupported kind produces no field and only a logged error; the loop carries
                // on with the next attribute.
                logger.error("Unsupported ReqIF type: " + attributeDefinition.getClass());
            }
            // Registered for every attribute, supported or not, so getAttributeDefinition also
            // finds definitions that produced no field.
            reqIFDefinitions.put(attributeDefinition.getIdentifier(), attributeDefinition);
        }
        return fields;
    }

    /**
     * Reads only the cache, so it returns an empty set until loadAllTypes has run.
     */
    @NotNull
    @Override
    protected Collection<Option> loadRelationTypes() {
        final Collection<Option> relationOptions = new HashSet<>();
        for (SpecRelationType relationType : relationTypes.values()) {
            relationOptions.add(new Option(relationType.getIdentifier(), relationType.getLongName()));
        }
        return relationOptions;
    }

    /**
     * Returns null for attributes whose object type has not yet gone through loadDefinedFields.
     */
    @Nullable
    public AttributeDefinition getAttributeDefinition(@NotNull final String attributeId) {
        return reqIFDefinitions.get(attributeId);
    }

    /**
     * Returns null for an unknown role; removeRelation records that case as an error.
     */
    @Nullable
    public SpecRelationType getRelationType(@NotNull final String relationId) {
        return relationTypes.get(relationId);
    }

    @NotNull
    public Specification getSpecification() {
        return specification;
    }

    /**
     * The new node is not attached anywhere and has no object yet; createSpecObjectWrapperInternal
     * sets its object. Its last-change stamp comes from now().
     */
    @Override
    public SpecHierarchy createSpecHierarchy() {
        final SpecHierarchy specHierarchy = ReqIF10Factory.eINSTANCE.createSpecHierarchy();
        specHierarchy.setLastChange(now());
        return specHierarchy;
    }

    /**
     * The type is checked before the model is touched, so an unknown type throws
     * SynchronizationException and leaves the hierarchy and content unchanged. Otherwise the new
     * object is typed, bound to the given node and appended to the content's object list before it
     * is wrapped.
     */
    @NotNull
    @Override
    protected ISpecObjectWrapper<AttributeValue, XhtmlContent> createSpecObjectWrapperInternal(@NotNull final String typeId, @NotNull final SpecHierarchy specHierarchy) {
        final SpecObject specObject = ReqIF10Factory.eINSTANCE.createSpecObject();
        final SpecObjectType specObjectType = specObjectTypes.get(typeId);
        if (specObjectType == null) {
            throw new SynchronizationException("Unknown type: " + typeId);
        }
        specObject.setType(specObjectType);
        specHierarchy.setObject(specObject);
        reqIfContent.getSpecObjects().add(specObject);
        return new SpecObjectWrapper(specObject, reqIFDefinitions, this);
    }

    /**
     * Returns the content's relation list itself, which covers links of all specifications and not
     * only this one.
     */
    public Collection<SpecRelation> getRelations() {
        return reqIfContent.getSpecRelations();
    }

    /**
     * Removes the object with the given identifier from the whole content: first its outgoing
     * links, then its incoming links, then every hierarchy node showing it, and finally the
     * object. Returns false and changes nothing when no object has that identifier. The method
     * returns right after the one removal from the object list, so iteration never goes on over a
     * changed list.
     */
    @Override
    public boolean deleteSpecObject(@NotNull final String id) {
        for (SpecObject specObject : reqIfContent.getSpecObjects()) {
            if (id.equals(specObject.getIdentifier())) {
                // Each outgoing link goes through removeRelation, which matches on source, target
                // and type; errors it records land in an UpdateResult that is not kept.
                for (Relation specRelation : getRelationsFor(specObject)) {
                    removeRelation(specObject, specRelation, new UpdateResult(null));
                }
                // Incoming links are matched by equality with the target object and are removed
                // through the iterator, so the list is not changed behind the loop.
                final Iterator<SpecRelation> incomingIterator = reqIfContent.getSpecRelations().iterator();
                while (incomingIterator.hasNext()) {
                    if (specObject.equals(incomingIterator.next().getTarget())) {
                        incomingIterator.remove();
                    }
                }
                // The object is detached from the hierarchies of every specification before it
                // leaves the content list, so no hierarchy node is left pointing at it.
                for (Specification anySpecification : reqIfContent.getSpecifications()) {
                    while (removeItemFromHierarchy(anySpecification.getChildren().iterator(), specObject.getIdentifier())) {
                        // Repeat until no hierarchy node references the object any more.
                    }
                }
                reqIfContent.getSpecObjects().remove(specObject);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first node, in depth-first order, whose object has the identifier, and reports
     * whether it found one; the node's whole subtree goes with it. With roots R and X, where R has
     * child C1 and C1 has child X, the first call removes C1's X, the second removes the root X
     * and the third returns false.
     */
    private boolean removeItemFromHierarchy(@NotNull final Iterator<SpecHierarchy> hierarchyIterator, @NotNull final String specObjectIdentifier) {
        while (hierarchyIterator.hasNext()) {
            final SpecHierarchy hierarchyItem = hierarchyIterator.next();
            if (specObjectIdentifier.equals(hierarchyItem.getObject().getIdentifier())) {
                hierarchyIterator.remove();
                return true;
            }
            else if (!hierarchyItem.getChildren().isEmpty()) {
                final boolean wasFoundInChildren = removeItemFromHierarchy(hierarchyItem.getChildren().iterator(), specObjectIdentifier);
                if (wasFoundInChildren) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes the stored links that match the source, the target identifier and the type named by
     * the relation's role. Problems go into result under the key relations instead of being
     * thrown, and an unknown role or a missing target identifier removes nothing.
     */
    public void removeRelation(@NotNull final SpecObject source, @NotNull final Relation relation, @NotNull final UpdateResult result) {
        final Collection<Relation> relations = getRelationsFor(source);
        relations.remove(relation);
        final SpecRelationType relationType = getRelationType(relation.getRole());
        if (relationType == null) {
            result.addError("relations", "Invalid relation type: " + relation.getRole());
        }
        else {
            if (relation.getTargetId() != null) {
                Iterator<SpecRelation> iterator = reqIfContent.getSpecRelations().iterator();
                while (iterator.hasNext()) {
                    SpecRelation specRelation = iterator.next();
                    // A link is deleted only when source, target identifier and relation type all
                    // match. Duplicate matching links are all removed.
                    if (source.equals(specRelation.getSource()) && relation.getTargetId().equals(specRelation.getTarget().getIdentifier()) &&
                            relationType.equals(specRelation.getType())) {
                        iterator.remove();
                    }
                }
            }
            else {
                result.addError("relations", "No Target object for relation with id " + relation.getTargetId() + " set.");
            }
        }
    }

    /**
     * Indexes the content's relation groups by type identifier, with a later group of the same
     * type replacing an earlier one, and returns the group for the given type or null.
     */
    @Nullable
    private RelationGroup getRelationGroup(@NotNull final String relationTypeId) {
        final Map<String, RelationGroup> relationGroupMap = new HashMap<>();
        for (RelationGroup relationGroup : reqIfContent.getSpecRelationGroups()) {
            relationGroupMap.put(relationGroup.getType().getIdentifier(), relationGroup);
        }
        if (relationGroupMap.get(relationTypeId) != null) {
            return relationGroupMap.get(relationTypeId);
        }

        return null;
    }

    /**
     * Rebuilds the full relation map from the content on every call, then returns the source's
     * list, or a new empty list for an object with no outgoing links.
     */
    @NotNull
    private Collection<Relation> getRelationsFor(@NotNull final SpecObject source) {
        final Map<String, Collection<Relation>> loadRelations = loadRelations();
        Collection<Relation> relations = loadRelations.get(source.getIdentifier());
        if (relations == null) {
            relations = new ArrayList<>();
            loadRelations.put(source.getIdentifier(), relations);
        }
        return relations;
    }

    @NotNull
    @Override
    protected String getSpecificationName() {
        return specification.getLongName();
    }

    /**
     * Looks the id up in specHierarchyMap, which is inherited from the superclass; an id with no
     * entry counts as not table-internal.
     */
    boolean isTableInternal(@NotNull final String id) {
        final SpecHierarchy specHierarchy = specHierarchyMap.get(id);
        return specHierarchy == null ? false : specHierarchy.isTableInternal();
    }

    @Override
    @NotNull
    protected String getSpecificationId() {
        return specification.getIdentifier();
    }
}
