/*
 * Adapts a single RIF 1.1a spec object to the generic wrapper interface. On reads, typed attribute
 * strings become Java values. Dispatch is on whether the value is simple, or on the field type
 * "option" for enumerations. Each write removes the first existing value whose definition
 * identifier matches, then appends a newly built value, so callers must have that identifier in
 * the shared definition map. XHTML content is scanned for embedded object elements, which can be
 * listed, read or filled with attachment data, and relation edits are passed to the containing
 * specification wrapper.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif11a;

import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.reqif.internal.ISpecObjectWrapper;
import com.cydevia.synchronizer.proxy.reqif.internal.UpdateEmbeddedResult;
import com.cydevia.synchronizer.proxy.reqif.internal.XmlCalendarHelper;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.AbstractXhtmlProcessor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeDefinition;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeDefinitionComplex;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeDefinitionEnumeration;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeDefinitionSimple;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeValue;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeValueEmbeddedDocument;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeValueEnumeration;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeValueSimple;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinition;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionDate;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionInteger;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionReal;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionString;
import org.eclipse.rmf.rif11.ExchangeFile.EnumValue;
import org.eclipse.rmf.rif11.ExchangeFile.ExchangeFileFactory;
import org.eclipse.rmf.rif11.ExchangeFile.SpecObject;
import org.eclipse.rmf.rif11.ExchangeFile.SpecType;
import org.eclipse.rmf.rif11.resource.XhtmlContentAny;
import org.eclipse.rmf.rif12.xhtml.DivType;
import org.eclipse.rmf.rif12.xhtml.ObjectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps a spec object, giving access to most essential fields.
 */
public class SpecObjectWrapper implements ISpecObjectWrapper<AttributeValue, XhtmlContentAny> {

    /**
     * Shared factory that creates every new attribute value this class appends.
     */
    private static final ExchangeFileFactory FACTORY = ExchangeFileFactory.eINSTANCE;

    /**
     * One static instance serves reading in loadDate and writing in updateSimple, so both use the
     * same day-only pattern and any time of day is not stored.
     */
    private static final DateFormat DATE_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd"));

    @NotNull
    private final SpecObject specObject;

    /**
     * Keyed by attribute identifier, the same string as FieldDefinition.getKey(). A key that is
     * absent here makes getAttributeDefinition throw "Unknown attribute".
     */
    @NotNull
    private final Map<String, AttributeDefinition> attributeDefinitions;

    /**
     * Relation additions and removals for this object are delegated here, because relations live
     * in the specification and not in the object.
     */
    @NotNull
    private final SpecificationWrapper specificationWrapper;

    /**
     * Used only by createUpdatedAttribute for "option" fields, to build enumeration values from
     * the old value.
     */
    @NotNull
    private final EnumerationUpdater enumerationUpdater = new EnumerationUpdater();

    /**
     * Constructor. Creates a wrapper for a spec object.
     * 
     * @param specObject
     *            The spec object to wrap.
     * @param attributeDefinitions
     *            The available attribute definitions.
     * @param specificationWrapper
     *            Wrapper of the containing specification.
     */
    public SpecObjectWrapper(@NotNull final SpecObject specObject,
            @NotNull final Map<String, AttributeDefinition> attributeDefinitions,
            @NotNull SpecificationWrapper specificationWrapper) {
        this.specObject = specObject;
        this.attributeDefinitions = attributeDefinitions;
        this.specificationWrapper = specificationWrapper;
    }

    @Override
    @NotNull
    public Collection<AttributeValue> getValues() {
        return specObject.getValues();
    }

    @Override
    public boolean isEmpty(@Nullable XhtmlContentAny value) {
        // Null content counts as empty. Otherwise only top-level div elements are inspected: text
        // or other elements beside them are ignored, so content holding just loose text and an
        // empty div still reports true.
        if (value != null) {
            FeatureMap mixed = value.getMixed();
            for (FeatureMap.Entry entry : mixed) {
                if (entry.getValue() instanceof DivType) {
                    DivType div = (DivType) entry.getValue();
                    if (!div.getMixed().isEmpty()) {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    @Override
    @NotNull
    public String getAttributeId(@NotNull AttributeValue attr) {
        // The definition is read reflectively; if that lookup fails, a SynchronizationException is
        // thrown instead of returning null.
        AttributeDefinition attrDef = RifUtil.getAttributeDefinition(attr);
        return attrDef.getIdentifier();
    }

    @Override
    @NotNull
    public String getType() {
        SpecType type = specObject.getType();
        // An object without a type cannot be mapped to a field set, so it fails with its
        // identifier in the message.
        if (type == null) {
            throw new SynchronizationException("Spec object " + getId() + " is missing type.");
        }
        return type.getIdentifier();
    }

    @Override
    @Nullable
    public Object loadValue(@NotNull final AttributeValue value, @NotNull final FieldDefinition fieldDefinition) {
        Object ret = null;
        // Simple values are recognised by the value's runtime class; enumerations are recognised
        // by the field type string. Any other value, such as an embedded document, throws here;
        // rich text is read through getXhtmlValue instead.
        if (value instanceof AttributeValueSimple) {
            ret = loadSimple(value, fieldDefinition);
        } else if ("option".equals(fieldDefinition.getType())) {
            ret = loadEnumValue(fieldDefinition, value);
        } else {
            throw new SynchronizationException("Unexpected attribute: " + fieldDefinition);
        }
        return ret;
    }

    @Nullable
    private Object loadSimple(@NotNull final AttributeValue value, @NotNull final FieldDefinition fieldDefinition) {
        Object ret = null;
        String strVal = ((AttributeValueSimple) value).getTheValue();
        // A null or empty stored string gives null for every field type, so an empty integer
        // attribute never reaches Integer.valueOf.
        if (strVal != null && !strVal.isEmpty()) {
            if ("string".equals(fieldDefinition.getType())) {
                ret = strVal.isEmpty() ? null : strVal;
            } else if ("date-time".equals(fieldDefinition.getType())) {
                ret = loadDate(value, strVal);
            } else if ("integer".equals(fieldDefinition.getType())) {
                // Integer.valueOf and Float.valueOf throw NumberFormatException on text that does
                // not parse, for example "1.5" in an integer field; that exception is not wrapped.
                ret = Integer.valueOf(strVal);
            } else if ("float".equals(fieldDefinition.getType())) {
                ret = Float.valueOf(strVal);
            } else {
                throw new SynchronizationException("Unexpected attribute: " + fieldDefinition);
            }
        }
        return ret;
    }

    @Nullable
    private Object loadEnumValue(@NotNull FieldDefinition fieldDefinition, @NotNull final AttributeValue value) {
        Object ret = null;
        List<EnumValue> enumValues = ((AttributeValueEnumeration) value).getValues();
        // Multi-valued fields return every enum identifier in document order, possibly an empty
        // list. Single-valued fields take the first entry, so values A,B give "A", and no values
        // give null.
        if (fieldDefinition.isMultiValued()) {
            List<String> list = new ArrayList<>(enumValues.size());
            ret = list;
            for (EnumValue entry : enumValues) {
                list.add(entry.getIdentifier());
            }
        } else {
            if (!enumValues.isEmpty()) {
                ret = enumValues.get(0).getIdentifier();
            }
        }
        return ret;
    }

    @Nullable
    private Object loadDate(@NotNull final AttributeValue value, @NotNull final String strVal) {
        // A date counts as unset only when the text is "1970-01-01" and the description is also
        // "DEFAULT_VALUE". The same date with any other description is parsed as a real date.
        boolean isDateSet = !"1970-01-01".equals(strVal) || !"DEFAULT_VALUE".equals(value.getDesc());
        if (isDateSet) {
            try {
                return DATE_FORMAT.parse(strVal);
            } catch (ParseException e) {
                throw new SynchronizationException("Failed to parse date value: " + e.getMessage(), e);
            }
        } else {
            return null;
        }
    }

    @Override
    @Nullable
    public XhtmlContentAny getXhtmlValue(@NotNull final AttributeValue value) {
        // The value must be an embedded document; any other kind of value fails the cast with a
        // ClassCastException.
        AttributeValueEmbeddedDocument embeddedValue = (AttributeValueEmbeddedDocument) value;
        return (XhtmlContentAny) embeddedValue.getXhtmlContent();
    }

    @Override
    @NotNull
    public String getMainTextId() {
        return "Object Text";
    }

    @Override
    @NotNull
    public String getId() {
        return specObject.getIdentifier();
    }

    public void updateAttribute(@NotNull final FieldDefinition fieldDefinition, @Nullable final Object value) {
        String attributeId = fieldDefinition.getKey();
        // The removed value is handed to createUpdatedAttribute so enumeration updates can build
        // on it. A null value removes the attribute and adds nothing, which clears the field.
        AttributeValue oldValue = removeExistingAttribute(attributeId);
        if (value != null) {
            AttributeValue attribute = createUpdatedAttribute(fieldDefinition, value, oldValue);
            specObject.getValues().add(attribute);
        }
    }

    @Override
    @NotNull
    public AttributeValue createUpdatedAttribute(@NotNull final FieldDefinition fieldDefinition,
            @NotNull final Object value, @Nullable final AttributeValue oldValue) {
        AttributeValue attribute = null;
        String attributeId = fieldDefinition.getKey();
        // An unknown key throws here, after any matching value has already been removed in
        // updateAttribute.
        AttributeDefinition attributeDef = getAttributeDefinition(attributeId);
        // The branch for simple values is chosen by the definition's class, while enumerations
        // still depend on the field type being "option".
        if (attributeDef instanceof AttributeDefinitionSimple) {
            attribute = updateSimple(value, attributeDef);
        } else if ("option".equals(fieldDefinition.getType())) {
            AttributeDefinitionEnumeration enumAttributeDef = (AttributeDefinitionEnumeration) attributeDef;
            attribute = (AttributeValue) enumerationUpdater.updateEnumeration(value,
                    (AttributeValueEnumeration) oldValue, enumAttributeDef);
        } else {
            throw new SynchronizationException("Unsupported attribute: " + attributeDef);
        }
        return attribute;
    }

    @NotNull
    private AttributeDefinition getAttributeDefinition(@NotNull final String attributeId) {
        AttributeDefinition attributeDef = attributeDefinitions.get(attributeId);
        if (attributeDef == null) {
            throw new SynchronizationException("Unknown attribute: " + attributeId);
        }
        return attributeDef;
    }

    public void updateRichText(@NotNull final String attributeId, @Nullable final XhtmlContentAny xhtml) {
        // Same remove-then-append order as updateAttribute. A null xhtml clears the attribute, and
        // the description follows the pattern id plus "_desc", for example "Object Text_desc".
        removeExistingAttribute(attributeId);
        if (xhtml != null) {
            AttributeValueEmbeddedDocument attribute = FACTORY.createAttributeValueEmbeddedDocument();
            attribute.setXhtmlContent(xhtml);
            attribute.setDesc(attributeId + "_desc");
            attribute.setLastChange(XmlCalendarHelper.now());
            // The definition comes straight from the map, without the unknown-key check that
            // createUpdatedRichTextAttribute applies.
            attribute.setDefinition((AttributeDefinitionComplex) attributeDefinitions.get(attributeId));
            getValues().add(attribute);
        }
    }

    @Nullable
    private AttributeValue removeExistingAttribute(@NotNull final String attributeId) {
        // A linear scan that reads each value's definition reflectively. It stops at the first
        // match, so any later values with the same identifier stay in the list.
        for (Iterator<AttributeValue> iterator = getValues().iterator(); iterator.hasNext();) {
            final AttributeValue value = iterator.next();
            if (RifUtil.getAttributeDefinition(value).getIdentifier().equals(attributeId)) {
                iterator.remove();
                return value;
            }
        }
        return null;
    }

    @NotNull
    private AttributeValue updateSimple(@NotNull final Object value,
            @NotNull final AttributeDefinition attributeDefinition) {
        AttributeValueSimple attribute = FACTORY.createAttributeValueSimple();
        attribute.setDefinition((AttributeDefinitionSimple) attributeDefinition);
        String attrValue = null;
        // The string form depends on the definition's datatype, not on the FieldDefinition type.
        // The value must match it: a String for string types, a date for date types, and any
        // object with a suitable toString for numbers, so 2.5f is written as "2.5".
        DatatypeDefinition datatypeDefinition = RifUtil.getDatatypeDefinition(attributeDefinition);
        if (datatypeDefinition instanceof DatatypeDefinitionString) {
            attrValue = (String) value;
        } else if (datatypeDefinition instanceof DatatypeDefinitionDate) {
            attrValue = DATE_FORMAT.format(value);
        } else if (datatypeDefinition instanceof DatatypeDefinitionInteger
                || datatypeDefinition instanceof DatatypeDefinitionReal) {
            attrValue = value.toString();
        } else {
            throw new SynchronizationException("Unsupported simple type: " + datatypeDefinition);
        }
        attribute.setTheValue(attrValue);
        // Every simple value written by this class gets this fixed description and a fresh change
        // timestamp.
        attribute.setDesc("cydevia_simple_attribute_value_desc");
        attribute.setLastChange(XmlCalendarHelper.now());
        return attribute;
    }

    @Override
    @NotNull
    public AttributeValue createUpdatedRichTextAttribute(@NotNull String attributeId, @NotNull XhtmlContentAny value) {
        AttributeValueEmbeddedDocument attribute = FACTORY.createAttributeValueEmbeddedDocument();
        attribute.setXhtmlContent(value);
        // Unlike updateRichText, this path rejects an unknown identifier through
        // getAttributeDefinition before casting the definition.
        attribute.setDefinition((AttributeDefinitionComplex) getAttributeDefinition(attributeId));
        attribute.setDesc(attributeId + "_desc");
        attribute.setLastChange(XmlCalendarHelper.now());
        return attribute;
    }

    @NotNull
    public static Collection<ObjectType> collectObjects(@NotNull final XhtmlContentAny xhtml) {
        Collection<ObjectType> result = new ArrayList<>();
        // Only nodes under the any feature map are searched. eAllContents yields descendants but
        // not the node itself, so an object element sitting directly at that top level is not
        // collected.
        FeatureMap cDatas = xhtml.getAny();
        for (FeatureMap.Entry cdata : cDatas) {
            Object rawNode = cdata.getValue();
            if (rawNode instanceof EObject) {
                EObject node = (EObject) rawNode;
                TreeIterator<EObject> iterator = node.eAllContents();
                while (iterator.hasNext()) {
                    EObject current = iterator.next();
                    if (current instanceof ObjectType) {
                        result.add((ObjectType) current);
                    }
                }
            }
        }
        return result;
    }

    @Override
    @NotNull
    public Collection<String> collectReferencedAttachmemts(@NotNull XhtmlContentAny xhtml) {
        // A set removes repeated data references and does not keep document order; objects without
        // a data reference are skipped.
        Collection<String> result = new HashSet<>();
        Collection<ObjectType> objectTypes = collectObjects(xhtml);
        for (ObjectType objectType : objectTypes) {
            String data = objectType.getData();
            if (data != null) {
                result.add(data);
            }
        }
        return result;
    }

    @Override
    @NotNull
    public List<String> loadEmbeddedObjectData(@NotNull final XhtmlContentAny any) {
        // The result holds one string per collected object, in collectObjects order. Each string
        // joins only the object's text entries, so an object without text gives "".
        List<String> result = new ArrayList<>();
        Collection<ObjectType> objects = collectObjects(any);
        for (ObjectType object : objects) {
            StringBuilder data = new StringBuilder();
            FeatureMap mixed = object.getMixed();
            for (FeatureMap.Entry entry : mixed) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    data.append(value);
                }
            }
            result.add(data.toString());
        }
        return result;
    }

    @Override
    @NotNull
    public UpdateEmbeddedResult updateEmbeddedAttachments(@NotNull final String attributeId,
            @NotNull final XhtmlContentAny value, @NotNull final Map<String, String> embeddedData) {
        UpdateEmbeddedResult result = new UpdateEmbeddedResult();

        Collection<ObjectType> currentObjects = collectObjects(value);
        int counter = 0;
        for (ObjectType object : currentObjects) {
            String name = object.getName();
            String objectData = embeddedData.get(name);
            if (objectData == null) {
                // fall back to the name derived from the object's position
                name = AbstractXhtmlProcessor.getEmbeddedAttachmentName(attributeId, counter++);
                objectData = embeddedData.get(name);
            }

            String objectValue;
            if (objectData != null) {
                objectValue = objectData;
            } else {
                // The name recorded as missing is the fallback name, and that object is left
                // unchanged.
                result.getMissingDataFor().add(name);
                //we can't update objects if we miss the attachments
                continue;
            }
            result.getUsedAttachments().add(name);
            // The data reference is cleared and the mixed content is replaced by one text entry
            // holding the attachment data, so the object now carries its data inline.
            object.setData(null);
            object.getMixed().clear();
            object.getMixed().add(FeatureMapUtil.createTextEntry(objectValue));

            // set a placeholder class id when none is present
            if (object.getClassid() == null) {
                object.setClassid("dummy");
            }
        }
        return result;
    }

    @Override
    public void updateRelations(@NotNull CollectionUpdate<Relation> update, @NotNull UpdateResult result) {
        // All removals are passed on before any additions, and each call records its outcome in
        // the shared result.
        for (Relation relation : update.getRemoved()) {
            specificationWrapper.removeRelation(specObject, relation, result);
        }
        for (Relation relation : update.getAdded()) {
            specificationWrapper.addRelation(specObject, relation, result);
        }
    }

    @Override
    public void setLastChanged(@NotNull XMLGregorianCalendar time) {
        // This only sets the timestamp on the spec object; attribute values keep their own change
        // times.
        specObject.setLastChange(time);
    }

    @Override
    public void setId(@NotNull String value) {
        // Changes the underlying object's identifier, which getId returns from then on.
        specObject.setIdentifier(value);
    }

    @Override
    public boolean isTableInternal() {
        // Objects of this format are never reported as table-internal.
        return false;
    }
}
