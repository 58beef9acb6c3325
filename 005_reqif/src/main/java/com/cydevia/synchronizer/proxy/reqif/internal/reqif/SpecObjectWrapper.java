/*
 * Wraps one SpecObject so the generic ReqIF synchronization can read and write it. loadValue
 * converts typed attribute values into plain Java values by field type. createUpdatedAttribute and
 * createUpdatedRichTextAttribute build new attribute values from changes. The XHTML helpers find
 * object elements and rewrite their inline data, and updateRelations edits links through the
 * owning SpecificationWrapper. Attribute definitions are looked up by identifier in the map passed
 * in, and every object element search goes through collectObjects, which covers the div and p
 * roots.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.reqif;

import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.reqif.internal.ISpecObjectWrapper;
import com.cydevia.synchronizer.proxy.reqif.internal.UpdateEmbeddedResult;
import com.cydevia.synchronizer.proxy.reqif.internal.XmlCalendarHelper;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.AbstractXhtmlProcessor;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.rmf.reqif10.AttributeDefinition;
import org.eclipse.rmf.reqif10.AttributeDefinitionBoolean;
import org.eclipse.rmf.reqif10.AttributeDefinitionDate;
import org.eclipse.rmf.reqif10.AttributeDefinitionEnumeration;
import org.eclipse.rmf.reqif10.AttributeDefinitionInteger;
import org.eclipse.rmf.reqif10.AttributeDefinitionReal;
import org.eclipse.rmf.reqif10.AttributeDefinitionString;
import org.eclipse.rmf.reqif10.AttributeDefinitionXHTML;
import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.AttributeValueBoolean;
import org.eclipse.rmf.reqif10.AttributeValueDate;
import org.eclipse.rmf.reqif10.AttributeValueEnumeration;
import org.eclipse.rmf.reqif10.AttributeValueInteger;
import org.eclipse.rmf.reqif10.AttributeValueReal;
import org.eclipse.rmf.reqif10.AttributeValueString;
import org.eclipse.rmf.reqif10.AttributeValueXHTML;
import org.eclipse.rmf.reqif10.EnumValue;
import org.eclipse.rmf.reqif10.ReqIF10Factory;
import org.eclipse.rmf.reqif10.ReqIFContent;
import org.eclipse.rmf.reqif10.SpecObject;
import org.eclipse.rmf.reqif10.SpecRelation;
import org.eclipse.rmf.reqif10.SpecRelationType;
import org.eclipse.rmf.reqif10.XhtmlContent;
import org.eclipse.rmf.reqif10.common.util.ReqIF10Util;
import org.eclipse.rmf.rif12.xhtml.ObjectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adapts one ReqIF 1.0 SpecObject to the generic spec object wrapper. Values are typed ReqIF attribute values;
 * rich text is the XHTML of an AttributeValueXHTML.
 */
class SpecObjectWrapper implements ISpecObjectWrapper<AttributeValue, XhtmlContent> {

    private static final ReqIF10Factory FACTORY = ReqIF10Factory.eINSTANCE;

    @NotNull
    private final SpecObject specObject;
    /**
     * Keyed by attribute definition identifier. Both create methods resolve field keys here.
     */
    @NotNull
    private final Map<String, AttributeDefinition> attributeDefinitions;
    /**
     * Owns the relation list and relation types. Relations are added and removed through it, not
     * on the spec object.
     */
    @NotNull
    private final SpecificationWrapper specificationWrapper;
    @NotNull
    private final EnumerationUpdater enumerationUpdater = new EnumerationUpdater();

    public SpecObjectWrapper(@NotNull SpecObject specObject, @NotNull Map<String, AttributeDefinition> attributeDefinitions,
            @NotNull SpecificationWrapper specificationWrapper) {
        this.specObject = specObject;
        this.attributeDefinitions = attributeDefinitions;
        this.specificationWrapper = specificationWrapper;
    }

    @Override
    @NotNull
    public String getId() {
        return specObject.getIdentifier();
    }

    @Override
    public void setId(@NotNull String id) {
        specObject.setIdentifier(id);
    }

    @Override
    @NotNull
    public Collection<AttributeValue> getValues() {
        return specObject.getValues();
    }

    @Override
    public boolean isEmpty(@Nullable XhtmlContent xhtml) {
        // Null content counts as empty, as does content whose div and p are both empty. A missing
        // root counts as empty too.
        return xhtml == null || isEmpty(xhtml.getDiv()) && isEmpty(xhtml.getP());
    }

    /** An XHTML element is empty when its mixed content has neither elements nor non-blank text. */
    private static boolean isEmpty(@Nullable EObject element) {
        if (element != null) {
            // Reads the element's mixed feature map: the sequence of child elements, text and
            // comments in document order.
            FeatureMap mixed = (FeatureMap) element.eGet(ExtendedMetaData.INSTANCE.getMixedFeature(element.eClass()));
            for (FeatureMap.Entry entry : mixed) {
                // Any child element makes it non-empty, as does text that is neither a comment nor
                // blank. A div holding only spaces and a comment is empty.
                if (entry.getValue() instanceof EObject || !FeatureMapUtil.isComment(entry) && !entry.getValue().toString().isBlank()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    @NotNull
    public String getMainTextId() {
        return "ReqIF.Text";
    }

    @Override
    @NotNull
    public String getAttributeId(@NotNull AttributeValue attribute) {
        return ReqIF10Util.getAttributeDefinition(attribute).getIdentifier();
    }

    @Override
    @Nullable
    public Object loadValue(@NotNull AttributeValue value, @NotNull FieldDefinition definition) {
        // Each field type expects its matching AttributeValue subclass. A mismatch fails with
        // ClassCastException, and an unknown type fails with SynchronizationException.
        switch (definition.getType()) {
        case "string":
            return ((AttributeValueString) value).getTheValue();
        case "option":
            List<String> ids = new ArrayList<>();
            for (EnumValue enumValue : ((AttributeValueEnumeration) value).getValues()) {
                ids.add(enumValue.getIdentifier());
            }
            // Enumeration values become identifier lists. A single-valued field takes the first
            // identifier, or null when none is set, e.g. [E1, E2] gives E1.
            return definition.isMultiValued() ? ids : ids.isEmpty() ? null : ids.get(0);
        case "boolean":
            return ((AttributeValueBoolean) value).isTheValue();
        case "date-time":
            XMLGregorianCalendar date = ((AttributeValueDate) value).getTheValue();
            // An unset date stays null instead of failing on conversion.
            return date == null ? null : date.toGregorianCalendar().getTime();
        case "integer":
            BigInteger integer = ((AttributeValueInteger) value).getTheValue();
            // intValue keeps only the low 32 bits, so values beyond the int range wrap rather than
            // fail.
            return integer == null ? null : integer.intValue();
        case "float":
            // The double is narrowed to float, which can lose precision.
            return (float) ((AttributeValueReal) value).getTheValue();
        default:
            throw new SynchronizationException("Unexpected attribute: " + definition);
        }
    }

    @Override
    @Nullable
    public XhtmlContent getXhtmlValue(@NotNull AttributeValue attribute) {
        return ((AttributeValueXHTML) attribute).getTheValue();
    }

    @Override
    @NotNull
    public String getType() {
        if (specObject.getType() == null) {
            // An untyped object fails with a message naming its identifier.
            throw new SynchronizationException("Spec object " + getId() + " is missing type.");
        }
        return specObject.getType().getIdentifier();
    }

    @NotNull
    private AttributeDefinition getAttributeDefinition(@NotNull String attributeId) {
        // Unknown keys fail with SynchronizationException instead of returning null, so the create
        // methods never see a null definition.
        AttributeDefinition definition = attributeDefinitions.get(attributeId);
        if (definition == null) {
            throw new SynchronizationException("Unknown attribute: " + attributeId);
        }
        return definition;
    }

    @Override
    @NotNull
    public AttributeValue createUpdatedAttribute(@NotNull FieldDefinition fieldDefinition, @NotNull Object change,
            @Nullable AttributeValue origAttribute) {
        AttributeDefinition definition = getAttributeDefinition(fieldDefinition.getKey());
        // The branch follows the class of the ReqIF definition, not the field type, and change
        // must match it. For an integer definition, change.toString() is parsed, so 42 or 42L work
        // but 4.2 throws NumberFormatException.
        if (definition instanceof AttributeDefinitionEnumeration) {
            // A null origAttribute passes through the cast unchanged to updateEnumeration.
            return enumerationUpdater.updateEnumeration(change, (AttributeValueEnumeration) origAttribute,
                    (AttributeDefinitionEnumeration) definition);
        } else if (definition instanceof AttributeDefinitionString) {
            AttributeValueString value = FACTORY.createAttributeValueString();
            value.setDefinition((AttributeDefinitionString) definition);
            // Any change object is accepted and stored as its string form.
            value.setTheValue(change.toString());
            return value;
        } else if (definition instanceof AttributeDefinitionBoolean) {
            AttributeValueBoolean value = FACTORY.createAttributeValueBoolean();
            value.setDefinition((AttributeDefinitionBoolean) definition);
            value.setTheValue((Boolean) change);
            return value;
        } else if (definition instanceof AttributeDefinitionDate) {
            // The Date becomes a calendar in the default time zone before conversion to the XML
            // form.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime((Date) change);
            AttributeValueDate value = FACTORY.createAttributeValueDate();
            value.setDefinition((AttributeDefinitionDate) definition);
            value.setTheValue(XmlCalendarHelper.createXMLGregorianCalendar(calendar));
            return value;
        } else if (definition instanceof AttributeDefinitionInteger) {
            AttributeValueInteger value = FACTORY.createAttributeValueInteger();
            value.setDefinition((AttributeDefinitionInteger) definition);
            value.setTheValue(new BigInteger(change.toString()));
            return value;
        } else if (definition instanceof AttributeDefinitionReal) {
            AttributeValueReal value = FACTORY.createAttributeValueReal();
            value.setDefinition((AttributeDefinitionReal) definition);
            value.setTheValue(((Number) change).doubleValue());
            return value;
        }
        // XHTML definitions also end here; rich text goes through createUpdatedRichTextAttribute.
        throw new SynchronizationException("Unsupported attribute: " + definition.getLongName());
    }

    @Override
    @NotNull
    public AttributeValue createUpdatedRichTextAttribute(@NotNull String attributeDefinition, @NotNull XhtmlContent xhtmlValue) {
        AttributeValueXHTML value = FACTORY.createAttributeValueXHTML();
        // The definition must be an XHTML one; any other kind fails the cast.
        value.setDefinition((AttributeDefinitionXHTML) getAttributeDefinition(attributeDefinition));
        value.setTheValue(xhtmlValue);
        return value;
    }

    /** The object elements of the XHTML at any depth, in document order. */
    @NotNull
    static List<ObjectType> collectObjects(@NotNull XhtmlContent xhtml) {
        List<ObjectType> objects = new ArrayList<>();
        // The div root is searched before the p root, so objects under div come first, then those
        // under p.
        for (EObject root : new EObject[] {xhtml.getDiv(), xhtml.getP()}) {
            if (root != null) {
                for (TreeIterator<EObject> contents = root.eAllContents(); contents.hasNext();) {
                    EObject next = contents.next();
                    if (next instanceof ObjectType) {
                        objects.add((ObjectType) next);
                    }
                }
            }
        }
        return objects;
    }

    @Override
    @NotNull
    public Collection<String> collectReferencedAttachmemts(@NotNull XhtmlContent xhtml) {
        // A set drops duplicates, and objects with no data reference are skipped.
        Collection<String> referenced = new HashSet<>();
        for (ObjectType object : collectObjects(xhtml)) {
            if (object.getData() != null) {
                referenced.add(object.getData());
            }
        }
        return referenced;
    }

    @Override
    public List<String> loadEmbeddedObjectData(@NotNull XhtmlContent value) {
        return embeddedObjectData(value);
    }

    /** The text (inline data) of each object of the XHTML, in document order. */
    @NotNull
    static List<String> embeddedObjectData(@NotNull XhtmlContent value) {
        List<String> result = new ArrayList<>();
        for (ObjectType object : collectObjects(value)) {
            StringBuilder data = new StringBuilder();
            // Only text entries are joined, and child elements inside the object are ignored. An
            // object without text yields an empty string, which keeps one entry per object.
            for (FeatureMap.Entry entry : object.getMixed()) {
                if (entry.getValue() instanceof String) {
                    data.append(entry.getValue());
                }
            }
            result.add(data.toString());
        }
        return result;
    }

    @Override
    @NotNull
    public UpdateEmbeddedResult updateEmbeddedAttachments(@NotNull String attributeId, @NotNull XhtmlContent value,
            @NotNull Map<String, String> updatedAttachments) {
        // An object is matched first by its own name, then by the generated name for its attribute
        // and position. The counter advances only on that fallback. With objects A (named in the
        // map) and B (not), B is looked up as index 0.
        UpdateEmbeddedResult result = new UpdateEmbeddedResult();
        int index = 0;
        for (ObjectType object : collectObjects(value)) {
            String name = object.getName();
            String data = updatedAttachments.get(name);
            if (data == null) {
                name = AbstractXhtmlProcessor.getEmbeddedAttachmentName(attributeId, index++);
                data = updatedAttachments.get(name);
            }
            if (data == null) {
                // The name recorded is the generated one whenever the object's own name was not
                // found.
                result.getMissingDataFor().add(name);
            } else {
                result.getUsedAttachments().add(name);
                // The file reference is cleared and the text content replaced, so the data is
                // stored inline. An existing classid is kept; otherwise dummy is set.
                object.setData(null);
                object.getMixed().clear();
                object.getMixed().add(FeatureMapUtil.createTextEntry(data));
                if (object.getClassid() == null) {
                    object.setClassid("dummy");
                }
            }
        }
        return result;
    }

    @Override
    public void updateRelations(@NotNull CollectionUpdate<Relation> updates, @NotNull UpdateResult result) {
        // Removals run before additions, so a relation removed and re-added in one update ends up
        // present.
        for (Relation removed : updates.getRemoved()) {
            specificationWrapper.removeRelation(specObject, removed, result);
        }
        for (Relation added : updates.getAdded()) {
            SpecRelationType type = specificationWrapper.getRelationType(added.getRole());
            SpecObject target = null;
            // Scans every spec object in the containing ReqIFContent without stopping, so with
            // duplicate identifiers the last match wins. The container cast requires the spec
            // object to sit directly in a ReqIFContent.
            for (SpecObject candidate : ((ReqIFContent) specObject.eContainer()).getSpecObjects()) {
                if (candidate.getIdentifier().equals(added.getTargetId())) {
                    target = candidate;
                }
            }
            // The type is checked first, so when both type and target are missing only the type
            // error is reported. Errors are recorded in result and the loop goes on.
            if (type == null) {
                result.addError("relations", "Invalid relation type: " + added.getRole());
            } else if (target == null) {
                result.addError("relations", "Target object " + added.getTargetId() + " not found.");
            } else {
                // The new relation is stamped with the current time and joins the specification's
                // relation list, running from this spec object to the target.
                SpecRelation relation = FACTORY.createSpecRelation();
                relation.setLastChange(XmlCalendarHelper.now());
                relation.setType(type);
                relation.setSource(specObject);
                relation.setTarget(target);
                specificationWrapper.getRelations().add(relation);
            }
        }
    }

    @Override
    public void setLastChanged(@NotNull XMLGregorianCalendar now) {
        specObject.setLastChange(now);
    }

    @Override
    public boolean isTableInternal() {
        return specificationWrapper.isTableInternal(getId());
    }
}
