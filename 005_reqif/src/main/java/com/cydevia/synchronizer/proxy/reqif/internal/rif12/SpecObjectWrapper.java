/*
 * Adapts one SpecObject of a RIF model for the synchronizer. Reads turn attribute values into
 * plain Java values: strings, Dates, Integers, Floats or enum identifiers. Writes replace values
 * by removing the existing AttributeValue for a definition and adding a newly built one.
 * Definitions are looked up by identifier in a map passed in by the caller, and relation changes
 * are delegated to the owning SpecificationWrapper. Rich text is held as XhtmlContentAny; its
 * nested ObjectType elements are collected to find referenced attachments and to inline embedded
 * object data, and dates are read and written as yyyy-MM-dd.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif12;

import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.reqif.internal.ISpecObjectWrapper;
import com.cydevia.synchronizer.proxy.reqif.internal.UpdateEmbeddedResult;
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
import org.eclipse.rmf.rif12.ExchangeFile.AttributeDefinition;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeDefinitionComplex;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeDefinitionEnumeration;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeDefinitionSimple;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeValue;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeValueEmbeddedDocument;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeValueEnumeration;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeValueSimple;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinition;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionDate;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionInteger;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionReal;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionString;
import org.eclipse.rmf.rif12.ExchangeFile.EnumValue;
import org.eclipse.rmf.rif12.ExchangeFile.ExchangeFileFactory;
import org.eclipse.rmf.rif12.ExchangeFile.SpecObject;
import org.eclipse.rmf.rif12.ExchangeFile.SpecType;
import org.eclipse.rmf.rif12.resource.extensions.XhtmlContentAny;
import org.eclipse.rmf.rif12.xhtml.DivType;
import org.eclipse.rmf.rif12.xhtml.ObjectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("restriction")
class SpecObjectWrapper implements ISpecObjectWrapper<AttributeValue, XhtmlContentAny> {

    private static final ExchangeFileFactory FACTORY = ExchangeFileFactory.eINSTANCE;
    /**
     * One format instance serves every wrapper, both for parsing in loadDate and for formatting in
     * updateSimple, so read and written dates use the same text form.
     */
    private static final DateFormat DATE_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd"));

    /**
     * Attribute definitions keyed by identifier. Every write looks definitions up here, and an
     * identifier not present makes getAttributeDefinition throw.
     */
    @NotNull
    private final Map<String, AttributeDefinition> attributeDefinitions;
    @NotNull
    private final SpecObject specObject;
    @NotNull
    private final SpecificationWrapper specificationWrapper;
    /**
     * Each wrapper has its own updater, which is used only for option fields in
     * createUpdatedAttribute.
     */
    @NotNull
    private final EnumerationUpdater enumerationUpdater = new EnumerationUpdater();

    public SpecObjectWrapper(@NotNull SpecObject specObject, @NotNull Map<String, AttributeDefinition> attributeDefinitions, @NotNull SpecificationWrapper specificationWrapper) {
        this.specObject = specObject;
        this.attributeDefinitions = attributeDefinitions;
        this.specificationWrapper = specificationWrapper;
    }

    @Override
    @NotNull
    public Collection<AttributeValue> getValues() {
        return specObject.getValues();
    }

    /**
     * Content counts as empty unless some top-level div in its mixed content has mixed children of
     * its own. Null content, content without a div, and content with only empty divs all give
     * true. Text outside a div is not examined.
     */
    @Override
    public boolean isEmpty(@Nullable XhtmlContentAny xhtml) {
        if (xhtml != null) {
            FeatureMap mixed = xhtml.getMixed();
            for (FeatureMap.Entry entry : mixed) {
                if (entry.getValue() instanceof DivType) {
                    DivType div = (DivType) entry.getValue();
                    if (!div.getMixed().isEmpty()) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return true;
        }
    }

    @Override
    @NotNull
    public String getAttributeId(@NotNull AttributeValue attributeValue) {
        AttributeDefinition attributeDefinition = RifUtil.getAttributeDefinition(attributeValue);
        return attributeDefinition.getIdentifier();
    }

    /**
     * Throws instead of returning null when the object has no SpecType; the message names the
     * object's identifier.
     */
    @Override
    @NotNull
    public String getType() {
        SpecType type = specObject.getType();
        if (type == null) {
            throw new SynchronizationException("Spec object " + getId() + " is missing type.");
        }
        return type.getIdentifier();
    }

    /**
     * The value's runtime class decides first. Any AttributeValueSimple goes to loadSimple
     * whatever the field type, and only non-simple values of field type option are read as
     * enumerations. Anything else, including embedded documents, throws.
     */
    @Override
    @Nullable
    public Object loadValue(@NotNull AttributeValue attributeValue, @NotNull FieldDefinition definition) {
        Object value = null;
        if (attributeValue instanceof AttributeValueSimple) {
            value = loadSimple(attributeValue, definition);
        } else if ("option".equals(definition.getType())) {
            value = loadEnumValue(definition, attributeValue);
        } else {
            throw new SynchronizationException("Unexpected attribute: " + definition);
        }
        return value;
    }

    /**
     * Null or empty text gives null before the field type is examined, so an unknown type with
     * empty text does not throw. Non-empty text is converted by field type: for example, 42 gives
     * Integer 42 for integer and 2.5 gives Float 2.5 for float.
     */
    private Object loadSimple(@NotNull AttributeValue attributeValue, @NotNull FieldDefinition definition) {
        Object value = null;
        String stringValue = ((AttributeValueSimple) attributeValue).getTheValue();
        if (stringValue != null && !stringValue.isEmpty()) {
            if ("string".equals(definition.getType())) {
                value = stringValue.isEmpty() ? null : stringValue;
            } else if ("date".equals(definition.getType())) {
                value = loadDate(attributeValue, stringValue);
            } else if ("integer".equals(definition.getType())) {
                value = Integer.valueOf(stringValue);
            } else if ("float".equals(definition.getType())) {
                value = Float.valueOf(stringValue);
            } else {
                throw new SynchronizationException("Unexpected attribute: " + definition);
            }
        }
        return value;
    }

    /**
     * Multi-valued fields always get a list, which is empty when nothing is selected.
     * Single-valued fields get the first selected identifier, or null when none is selected;
     * further selections are ignored.
     */
    private Object loadEnumValue(@NotNull FieldDefinition definition, @NotNull AttributeValue attributeValue) {
        Object value = null;
        List<EnumValue> enumValues = ((AttributeValueEnumeration) attributeValue).getValues();
        if (definition.isMultiValued()) {
            ArrayList<String> values = new ArrayList<String>(enumValues.size());
            value = values;
            for (EnumValue enumValue : enumValues) {
                values.add(enumValue.getIdentifier());
            }
        } else if (!enumValues.isEmpty()) {
            value = enumValues.get(0).getIdentifier();
        }
        return value;
    }

    private Object loadDate(@NotNull AttributeValue attributeValue, @NotNull String stringValue) {
        // an epoch date described as DEFAULT_VALUE stands for an unset date
        boolean isDateSet = !"1970-01-01".equals(stringValue) || !"DEFAULT_VALUE".equals(attributeValue.getDesc());
        // For example, 1970-01-01 with description DEFAULT_VALUE gives null. The same text with
        // any other description is parsed, and so is any other date text.
        if (isDateSet) {
            try {
                return DATE_FORMAT.parse(stringValue);
            } catch (ParseException e) {
                throw new SynchronizationException("Failed to parse date value: " + e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * The caller must pass an embedded-document value; any other AttributeValue fails the cast
     * with ClassCastException.
     */
    @Override
    @Nullable
    public XhtmlContentAny getXhtmlValue(@NotNull AttributeValue attributeValue) {
        AttributeValueEmbeddedDocument document = (AttributeValueEmbeddedDocument) attributeValue;
        return (XhtmlContentAny) document.getXhtmlContent();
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

    /**
     * Replaces rather than edits. The current value for the field key is removed first and passed
     * to createUpdatedAttribute, so an enumeration update can start from it. A null value leaves
     * the attribute removed.
     */
    public void updateAttribute(@NotNull FieldDefinition fieldDefinition, @Nullable Object value) {
        AttributeValue oldValue = removeExistingAttribute(fieldDefinition.getKey());
        if (value != null) {
            AttributeValue attributeValue = createUpdatedAttribute(fieldDefinition, value, oldValue);
            specObject.getValues().add(attributeValue);
        }
    }

    /**
     * Builds a detached value and does not add it to the object. Simple definitions are recognised
     * by definition class, enumerations by field type option. oldValue may be null and is used
     * only for enumerations.
     */
    @Override
    @NotNull
    public AttributeValue createUpdatedAttribute(@NotNull FieldDefinition fieldDefinition, @NotNull Object value, @Nullable AttributeValue oldValue) {
        AttributeValue attributeValue = null;
        String attributeId = fieldDefinition.getKey();
        AttributeDefinition attributeDefinition = getAttributeDefinition(attributeId);
        if (attributeDefinition instanceof AttributeDefinitionSimple) {
            attributeValue = updateSimple(value, attributeDefinition);
        } else if ("option".equals(fieldDefinition.getType())) {
            AttributeDefinitionEnumeration enumeration = (AttributeDefinitionEnumeration) attributeDefinition;
            attributeValue = (AttributeValue) enumerationUpdater.updateEnumeration(value, (AttributeValueEnumeration) oldValue, enumeration);
        } else {
            throw new SynchronizationException("Unsupported attribute: " + attributeDefinition);
        }
        return attributeValue;
    }

    /**
     * Strict lookup used by the create methods: an unknown identifier throws instead of producing
     * a value with no definition.
     */
    private AttributeDefinition getAttributeDefinition(String attributeId) {
        AttributeDefinition attributeDefinition = attributeDefinitions.get(attributeId);
        if (attributeDefinition == null) {
            throw new SynchronizationException("Unknown attribute: " + attributeId);
        }
        return attributeDefinition;
    }

    /**
     * Same remove-then-add replacement as updateAttribute, but for rich text. The definition is
     * read straight from the map and cast to a complex definition.
     */
    public void updateRichText(@NotNull String attributeId, @Nullable XhtmlContentAny content) {
        removeExistingAttribute(attributeId);
        if (content != null) {
            AttributeValueEmbeddedDocument attribute = FACTORY.createAttributeValueEmbeddedDocument();
            attribute.setXhtmlContent(content);
            attribute.setDefinition((AttributeDefinitionComplex) attributeDefinitions.get(attributeId));
            getValues().add(attribute);
        }
    }

    /**
     * Removes only the first value whose definition identifier matches and returns it, or returns
     * null when none matches. Any later values with the same definition stay.
     */
    @Nullable
    private AttributeValue removeExistingAttribute(@NotNull String attributeId) {
        for (Iterator<AttributeValue> iterator = getValues().iterator(); iterator.hasNext();) {
            AttributeValue attributeValue = iterator.next();
            if (RifUtil.getAttributeDefinition(attributeValue).getIdentifier().equals(attributeId)) {
                iterator.remove();
                return attributeValue;
            }
        }
        return null;
    }

    /**
     * The text form follows the definition's datatype, not the Java type of value, so value must
     * fit that datatype. Strings are cast, dates go through DATE_FORMAT.format, and integers and
     * reals use toString: for example, Integer 7 becomes 7.
     */
    @NotNull
    private AttributeValue updateSimple(@NotNull Object value, @NotNull AttributeDefinition attributeDefinition) {
        AttributeValueSimple simpleValue = FACTORY.createAttributeValueSimple();
        simpleValue.setDefinition((AttributeDefinitionSimple) attributeDefinition);
        String stringValue = null;
        DatatypeDefinition datatypeDefinition = RifUtil.getDatatypeDefinition(attributeDefinition);
        if (datatypeDefinition instanceof DatatypeDefinitionString) {
            stringValue = (String) value;
        } else if (datatypeDefinition instanceof DatatypeDefinitionDate) {
            stringValue = DATE_FORMAT.format(value);
        } else if (datatypeDefinition instanceof DatatypeDefinitionInteger || datatypeDefinition instanceof DatatypeDefinitionReal) {
            stringValue = value.toString();
        } else {
            throw new SynchronizationException("Unsupported simple type: " + datatypeDefinition);
        }
        simpleValue.setTheValue(stringValue);
        return simpleValue;
    }

    /**
     * Unlike updateRichText, this only builds the value, and it rejects unknown identifiers
     * through getAttributeDefinition.
     */
    @Override
    public @NotNull
    AttributeValue createUpdatedRichTextAttribute(@NotNull String attributeId, @NotNull XhtmlContentAny value) {
        AttributeValueEmbeddedDocument attribute = FACTORY.createAttributeValueEmbeddedDocument();
        attribute.setXhtmlContent(value);
        attribute.setDefinition((AttributeDefinitionComplex) getAttributeDefinition(attributeId));
        return attribute;
    }

    /**
     * Gathers, in document order, each ObjectType nested below the top-level entries of the any
     * feature. eAllContents visits descendants only, so a top-level entry is not itself tested,
     * and entries that are not EObjects, such as text, are skipped.
     */
    public @NotNull
    static Collection<ObjectType> collectObjects(@NotNull XhtmlContentAny xhtml) {
        Collection<ObjectType> objects = new ArrayList<ObjectType>();
        for (FeatureMap.Entry entry : xhtml.getAny()) {
            Object value = entry.getValue();
            if (value instanceof EObject) {
                EObject eObject = (EObject) value;
                TreeIterator<EObject> eAllContents = eObject.eAllContents();
                while (eAllContents.hasNext()) {
                    EObject next = eAllContents.next();
                    if (next instanceof ObjectType) {
                        objects.add((ObjectType) next);
                    }
                }
            }
        }
        return objects;
    }

    /**
     * A set is used, so an attachment referenced by several objects appears once; objects with no
     * data reference are ignored.
     */
    @Override
    @NotNull
    public Collection<String> collectReferencedAttachmemts(@NotNull XhtmlContentAny xhtml) {
        Collection<String> referencedAttachments = new HashSet<String>();
        for (ObjectType object : collectObjects(xhtml)) {
            String data = object.getData();
            if (data != null) {
                referencedAttachments.add(data);
            }
        }
        return referencedAttachments;
    }

    /**
     * Returns one string per embedded object, in collectObjects order, joining only the object's
     * direct text entries. An object without text still adds an empty string, so each position
     * lines up with its object.
     */
    @Override
    @NotNull
    public List<String> loadEmbeddedObjectData(@NotNull XhtmlContentAny oldContent) {
        List<String> result = new ArrayList<String>();
        Collection<ObjectType> collectObjects = collectObjects(oldContent);
        for (ObjectType objectType : collectObjects) {
            StringBuilder data = new StringBuilder();
            for (FeatureMap.Entry entry : objectType.getMixed()) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    data.append(value);
                }
            }
            result.add(data.toString());
        }
        return result;
    }

    /**
     * Each object is matched first by its own name. If that name is not in the map, a generated
     * name is built from the attribute id and a counter that advances only on this fallback. For
     * example, with objects a, x and y where only a is a key, x and y are looked up under the
     * generated names for indexes 0 and 1.
     */
    @Override
    @NotNull
    public UpdateEmbeddedResult updateEmbeddedAttachments(@NotNull String attributeId, @NotNull XhtmlContentAny value, @NotNull Map<String, String> embeddedObjectData) {
        UpdateEmbeddedResult result = new UpdateEmbeddedResult();
        Collection<ObjectType> objects = collectObjects(value);
        int index = 0;
        for (ObjectType object : objects) {
            String name = object.getName();
            String data = embeddedObjectData.get(name);
            if (data == null) {
                name = AbstractXhtmlProcessor.getEmbeddedAttachmentName(attributeId, index++);
                data = embeddedObjectData.get(name);
            }
            if (data == null) {
                // The name recorded as missing is the last one tried, which is the generated name
                // whenever the object's own name did not match.
                result.getMissingDataFor().add(name);
            } else {
                result.getUsedAttachments().add(name);
                // The data reference is dropped and the text becomes the object's only content, so
                // the attachment is carried inline.
                object.setData(null);
                object.getMixed().clear();
                object.getMixed().add(FeatureMapUtil.createTextEntry(data));
                // A missing classid gets a fixed placeholder; an existing one is kept.
                if (object.getClassid() == null) {
                    object.setClassid("dummy");
                }
            }
        }
        return result;
    }

    /**
     * Removals run before additions and both report into the same result, so a relation that
     * appears in both lists is first removed and then added again.
     */
    @Override
    public void updateRelations(@NotNull CollectionUpdate<Relation> update, @NotNull UpdateResult result) {
        for (Relation removed : update.getRemoved()) {
            specificationWrapper.removeRelation(specObject, removed, result);
        }
        for (Relation added : update.getAdded()) {
            specificationWrapper.addRelation(specObject, added, result);
        }
    }

    @Override
    public boolean isTableInternal() {
        return false;
    }

    @Override
    public void setLastChanged(@NotNull XMLGregorianCalendar time) {
        specObject.setLastChange(time);
    }

    @Override
    public void setId(@NotNull String id) {
        specObject.setIdentifier(id);
    }
}
