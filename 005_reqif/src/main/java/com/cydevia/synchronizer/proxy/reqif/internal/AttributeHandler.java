/*
 * Moves attribute values between a spec object wrapper and a TransferItem, using MetadataHelper
 * field definitions to decide which attributes are known and which hold rich text. Loading fills
 * requested keys from attribute values and then derives type, hierarchy and relations. On the way,
 * rich text passes through the XHTML processor, which also yields embedded attachments. Updating
 * replaces one attribute at a time, converting rich text to XHTML first. Further methods record
 * attachment references in an AttachmentMap and rebuild embedded object data, named
 * <attributeId>-<n>.ole and held as Base64 strings, for updated rich-text attributes.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.cydevia.core.util.Base64;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.Attachment;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.AbstractRichTextToXhtmlConverter;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.AbstractXhtmlProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides helper methods for implementing attribute value loading and updating.
 *
 * @param <T> Type of an attribute value of a ReqIF object
 * @param <U> Type of the XHTML value
 */
public class AttributeHandler<T, U> {
    /**
     * Captures the attribute id from an embedded object name: Desc-2.ole gives Desc; the greedy
     * group keeps earlier hyphens, so a-1-3.ole gives a-1.
     */
    private static final Pattern EMBEDDED_ATTACHMENT_PATTERN = Pattern.compile("(.*)-\\d+\\.ole");

    @NotNull
    private final AttributeHandlerContext context;

    @NotNull
    protected final MetadataHelper metadataHelper;

    @NotNull
    private final AbstractXhtmlProcessor<U> xhtmlToRichText;

    @NotNull
    protected final ILogger logger;

    /**
     * Lookups keyed by item id, read only by loadHierarchy and loadRelations.
     */
    public static class AttributeHandlerContext {

        @NotNull
        private final Map<String, Hierarchy> hierarchyMap;

        @NotNull
        private final Map<String, Collection<Relation>> relationMap;

        public AttributeHandlerContext(@NotNull Map<String, Hierarchy> hierarchyMap,
                @NotNull Map<String, Collection<Relation>> relationMap) {
            this.hierarchyMap = hierarchyMap;
            this.relationMap = relationMap;

        }
    }

    public AttributeHandler(@NotNull MetadataHelper metadataHelper,
            @NotNull AbstractXhtmlProcessor<U> xhtmlToRichText,
            @NotNull AttributeHandlerContext context, @NotNull ILogger logger) {
        this.context = context;
        this.xhtmlToRichText = xhtmlToRichText;
        this.metadataHelper = metadataHelper;
        this.logger = logger;
    }

    /**
     * Gets attributes from a ReqIF object and puts them into the transfer item.
     *
     * @param specObject SpecObject's wrapper
     * @param keys       Identifiers of attributes to load
     * @param item       The POJO to load attributes into
     */
    public void loadAttributes(@NotNull ISpecObjectWrapper<T, U> specObject, @NotNull Collection<String> keys, @NotNull TransferItem item) {
        // A copy, because handled keys are removed from it while the caller's collection, which
        // loadRelations still reads, must stay intact.
        Collection<String> unprocessedKeys = new HashSet<>(keys);

        // The attachments key is taken out before attribute ids are matched; its list goes into
        // the item up front and is filled while rich-text values load.
        boolean includeEmbeddedObjects = unprocessedKeys.remove("attachments");
        Collection<Attachment> embeddedObjects = null;
        if (includeEmbeddedObjects) {
            embeddedObjects = new LinkedList<>();
            item.put("attachments", embeddedObjects);
        }

        // Attribute values must load first because their emptiness result decides the type suffix;
        // requested keys matching no attribute of this object get no entry.
        boolean isEmpty = loadAttributes(specObject, item, unprocessedKeys, embeddedObjects);
        loadType(specObject, item, unprocessedKeys, isEmpty);
        loadHierarchy(item, unprocessedKeys);
        loadRelations(keys, item);
    }

    private void loadRelations(Collection<String> keys, TransferItem item) {
        if (keys.contains("relations")) {
            Collection<Relation> relations = context.relationMap.get(item.getId());
            // An id without relations gets an empty list rather than null.
            item.put("relations", relations == null ? Collections.EMPTY_LIST : relations);
        }
    }

    private void loadHierarchy(TransferItem item, Collection<String> unprocessedKeys) {
        if (unprocessedKeys.remove("hierarchy")) {
            // No default is substituted, so an id absent from the map stores whatever the map
            // returns for it.
            item.put("hierarchy", context.hierarchyMap.get(item.getId()));
        }
    }

    private void loadType(@NotNull ISpecObjectWrapper<T, U> specObject, @NotNull TransferItem item,
            @NotNull Collection<String> unprocessedKeys, boolean isEmpty) {
        if (unprocessedKeys.remove("type")) {
            String type = specObject.getType();
            // Example: type Requirement with no non-empty main text becomes Requirement_no_text,
            // unless the object is table internal or virtual headings are off.
            if (isEmpty && !specObject.isTableInternal() && metadataHelper.isUseVirtualHeading()) {
                type += "_no_text";
            }
            item.put("type", type);
        }
    }

    @Nullable
    protected String loadXhtml(@NotNull String specObjectId, @NotNull String attributeId,
            @Nullable U xhtmlContent, @Nullable Collection<Attachment> embeddedObjects) {
        // Null content yields null and leaves the attachment list untouched; otherwise the
        // processor's attachments are appended when a list was supplied.
        String result = null;
        if (xhtmlContent != null) {
            AbstractXhtmlProcessor.Result processed = xhtmlToRichText.processXhtml(specObjectId, xhtmlContent, attributeId);
            result = processed.getConvertedXhtml();
            if (embeddedObjects != null) {
                embeddedObjects.addAll(processed.getAttachments());
            }
        }

        return result;
    }

    private boolean loadAttributes(@NotNull ISpecObjectWrapper<T, U> specObject, @NotNull TransferItem item,
            @NotNull Collection<String> unprocessedKeys, @Nullable Collection<Attachment> embeddedObjects) {
        boolean isEmpty = true;
        for (T attributeValue : specObject.getValues()) {
            String id = specObject.getAttributeId(attributeValue);
            FieldDefinition definition = metadataHelper.getDefinedField(specObject.getType(), id);
            // The key is consumed whenever an attribute with that id exists, even one without a
            // definition.
            boolean load = unprocessedKeys.remove(id);
            if (definition != null) {
                if (load) {
                    loadValue(specObject, attributeValue, definition, id, item, embeddedObjects);
                }

                // Checked for every defined attribute, requested or not, so the result stays true
                // only when no defined attribute carries non-empty main text.
                isEmpty = isEmpty && !hasMainText(specObject, attributeValue, definition);
            } else if (load) {
                logAttributeError(id, "Unsupported attribute: " + attributeValue, null);
            }
        }

        return isEmpty;
    }

    private void loadValue(@NotNull ISpecObjectWrapper<T, U> specObject, T attributeValue, FieldDefinition definition,
            String identifier, TransferItem item, Collection<Attachment> embeddedObjects) {
        // Failures are logged per attribute and leave that key unset, so one bad value does not
        // stop the remaining attributes.
        try {
            Object value;
            if ("rich-text".equals(definition.getType())) {
                // The processor receives the definition's key as attribute id, while the item
                // entry uses the attribute id from the wrapper.
                value = loadXhtml(specObject.getId(), definition.getKey(), specObject.getXhtmlValue(attributeValue), embeddedObjects);
            } else {
                value = specObject.loadValue(attributeValue, definition);
            }

            item.put(identifier, value);
        } catch (SynchronizationException e) {
            logAttributeError(identifier, e.getMessage(), e);
        } catch (Exception e) {
            logAttributeError(identifier, "Unexpected error: " + e.toString(), e);
        }
    }

    private void logAttributeError(@NotNull String identifier, @NotNull String message, @Nullable Exception e) {
        logger.error("Failed to load attribute " + identifier + ". " + message, e);
    }

    private boolean hasMainText(@NotNull ISpecObjectWrapper<T, U> specObject, @NotNull T attributeValue, @NotNull FieldDefinition definition) {
        // Only the rich-text attribute whose label equals the wrapper's main text id counts; a
        // null or empty XHTML value counts as no text.
        if ("rich-text".equals(definition.getType()) && specObject.getMainTextId().equals(definition.getLabel())) {
            U xhtmlValue = specObject.getXhtmlValue(attributeValue);
            return xhtmlValue == null || specObject.isEmpty(xhtmlValue) ? false : true;
        }

        return false;
    }

    public void updateAttribute(@NotNull ISpecObjectWrapper<T, U> specObject, @NotNull String attributeId,
            @Nullable Object value, @NotNull UpdateResult result, @NotNull AbstractRichTextToXhtmlConverter<U> richTextToXhtml) {
        // Errors are recorded in result rather than thrown; unexpected exceptions are also logged
        // with their stack trace.
        try {
            FieldDefinition definedField = metadataHelper.getDefinedField(specObject.getType(), attributeId);
            if (definedField == null) {
                result.addError(attributeId, "Can't update undefined field " + attributeId);
            } else {
                // The old value is removed before the new one is built and is passed on to
                // createUpdatedAttribute; a null value therefore just deletes the attribute.
                T oldValue = removeExistingAttribute(specObject, attributeId);

                if (value != null) {
                    T updatedAttribute;
                    if ("rich-text".equals(definedField.getType())) {
                        // The cast requires rich-text values to be strings; any other type fails
                        // here and is reported as an unexpected error.
                        U xhtml = richTextToXhtml.convert((String) value);
                        updatedAttribute = specObject.createUpdatedRichTextAttribute(attributeId, xhtml);
                    } else {
                        updatedAttribute = specObject.createUpdatedAttribute(definedField, value, oldValue);
                    }

                    // The replacement is appended at the end of the values list, not at the old
                    // position.
                    specObject.getValues().add(updatedAttribute);
                }
            }
        } catch (SynchronizationException e) {
            result.addError(attributeId, e.getMessage());
        } catch (Exception e) {
            logger.error("Unexpected error updating attribute " + attributeId + ": " + e.toString(), e);
            result.addError(attributeId, "Unexpected error: " + e.toString());
        }
    }

    @Nullable
    private T removeExistingAttribute(@NotNull ISpecObjectWrapper<T, U> specObject, @NotNull String attributeId) {
        // Removes only the first value with a matching id and returns it, or null when none
        // matches.
        for (Iterator<T> iterator = specObject.getValues().iterator(); iterator.hasNext(); ) {
            T attributeValue = iterator.next();
            if (specObject.getAttributeId(attributeValue).equals(attributeId)) {
                iterator.remove();
                return attributeValue;
            }
        }

        return null;
    }

    public void collectReferencedAttachments(@NotNull ISpecObjectWrapper<T, U> specObject,
            @NotNull Collection<String> updatedAttributes, @NotNull AttachmentMap attachmentMap) {
        for (T attributeValue : specObject.getValues()) {
            FieldDefinition definition = metadataHelper.getDefinedField(specObject.getType(), specObject.getAttributeId(attributeValue));

            if (definition != null && "rich-text".equals(definition.getType())) {
                U xhtml = specObject.getXhtmlValue(attributeValue);
                if (xhtml != null) {
                    Collection<String> referencedAttachments = specObject.collectReferencedAttachmemts(xhtml);

                    // References from attributes being updated go only into the map's full path
                    // map, so they do not make a file count as referenced.
                    boolean updated = updatedAttributes.contains(definition.getKey());
                    for (String referencedAttachment : referencedAttachments) {
                        attachmentMap.trackReferencedFile(referencedAttachment, updated);
                    }
                }
            }
        }
    }

    /**
     * Sets the data of embedded objects.
     *
     * @param specObject       The loaded SpecObject
     * @param attachments      The updated set of embedded objects
     * @param oldValues        The XHTML values before updating
     * @param attributeIds     Identifies the attributes that were updated
     * @return A collection of errors to be displayed to the user
     */
    @NotNull
    public Collection<String> updateEmbeddedAttachments(@NotNull ISpecObjectWrapper<T, U> specObject, @Nullable CollectionUpdate<Attachment> attachments,
            @NotNull Map<String, U> oldValues, @NotNull Collection<String> attributeIds) {
        Collection<String> errors = new ArrayList<>();
        // Starts from the updated attribute ids; the helper adds every attribute whose embedded
        // object name appears among added attachments and returns removals in attributes still not
        // processed.
        Collection<String> attributesToProcess = new HashSet<>(attributeIds);
        addRemoveErrors(errors, loadModifedAttachmentAttributes(attachments, attributesToProcess));

        Collection<String> usedAttachments = new HashSet<>();
        for (T attributeValue : specObject.getValues()) {
            String attributeId = specObject.getAttributeId(attributeValue);
            FieldDefinition definition = metadataHelper.getDefinedField(specObject.getType(), attributeId);

            if (attributesToProcess.contains(attributeId)) {
                if (definition != null && "rich-text".equals(definition.getType())) {
                    U xhtmlValue = specObject.getXhtmlValue(attributeValue);
                    if (xhtmlValue != null) {
                        // Starts from the objects in the old XHTML, looked up by attribute id,
                        // then applies the removed and added attachments before handing the map to
                        // the wrapper.
                        Map<String, String> embeddedObjectData = loadEmbeddedObjects(specObject, attributeId, oldValues.get(attributeId));
                        updateEmbeddedObjectData(attachments, embeddedObjectData);
                        UpdateEmbeddedResult result = specObject.updateEmbeddedAttachments(attributeId, xhtmlValue, embeddedObjectData);

                        addMissingDataErrors(errors, result, attributeId);
                        usedAttachments.addAll(result.getUsedAttachments());
                    }
                }
            }
        }

        // Any added attachment that no processed attribute's wrapper result reports as used is
        // reported as not added.
        addUpdateErrors(usedAttachments, attachments, errors);

        return errors;
    }

    private void addMissingDataErrors(@NotNull Collection<String> errors, @NotNull UpdateEmbeddedResult result, @NotNull String attributeId) {
        for (String missingData : result.getMissingDataFor()) {
            errors.add("Missing data for embedded attachment " + missingData + " in attribute " + attributeId);
        }
    }

    private void addRemoveErrors(Collection<String> errors, Collection<String> removeErrors) {
        for (String removeError : removeErrors) {
            errors.add("Can't remove attachment " + removeError + " without updating the XHTML attribute that references it.");
        }
    }

    private void addUpdateErrors(@NotNull Collection<String> usedAttachments, @Nullable CollectionUpdate<Attachment> attachments,
            @NotNull Collection<String> errors) {
        if (attachments != null) {
            for (Attachment attachment : attachments.getAdded()) {
                if (!usedAttachments.contains(attachment.getFileName())) {
                    errors.add("Attachment " + attachment.getFileName() + " was not added, because it is not referenced in XHTML.");
                }
            }
        }
    }

    private void updateEmbeddedObjectData(@Nullable CollectionUpdate<Attachment> attachments, @NotNull Map<String, String> embeddedObjectData) {
        if (attachments != null) {
            // Removals run before additions, so a name both removed and added ends up with the
            // added content; the same changes are applied to the map of every processed attribute.
            for (Attachment attachment : attachments.getRemoved()) {
                embeddedObjectData.remove(attachment.getFileName());
            }

            for (Attachment attachment : attachments.getAdded()) {
                try {
                    // The stream is read fully and closed; an IOException escapes as an unchecked
                    // RuntimeException, not as an entry in the error list.
                    embeddedObjectData.put(attachment.getFileName(), Base64.encodeBytes(StreamUtils.suckStreamThenClose(attachment.getContent())));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @NotNull
    private Map<String, String> loadEmbeddedObjects(@NotNull ISpecObjectWrapper<T, U> specObject, @NotNull String attributeId, @Nullable U oldValue) {
        Map<String, String> embeddedObjectData = new HashMap<>();
        if (oldValue != null) {
            List<String> embeddedObjects = specObject.loadEmbeddedObjectData(oldValue);
            // Numbered from 1 in list order: attribute Desc with two objects gives Desc-1.ole and
            // Desc-2.ole, which EMBEDDED_ATTACHMENT_PATTERN maps back to Desc.
            for (int i = 0; i < embeddedObjects.size(); i++) {
                String embeddedAttachmentName = attributeId + "-" + (i + 1) + ".ole";
                embeddedObjectData.put(embeddedAttachmentName, embeddedObjects.get(i));
            }
        }

        return embeddedObjectData;
    }

    /**
     * Looks if there are any modified embedded objects. Adds the affected attributes to the attributesToProcess. Returns embedded objects that were removed without updating the attribute that references them.
     *
     * @param attachments         Modified attachments
     * @param attributesToProcess Collection that will be augmented with identifiers of attributes that need to be processed
     * @return Removed embedded objects whose attributes aren't processed
     */
    @NotNull
    private Collection<String> loadModifedAttachmentAttributes(@Nullable CollectionUpdate<Attachment> attachments,
            @NotNull Collection<String> attributesToProcess) {
        Collection<String> removedWithoutXhtml = new ArrayList<>();
        if (attachments != null) {
            // Added names are scanned first so that a removal in an attribute that also gains an
            // object is not reported; adding Desc-1.ole and removing Desc-2.ole marks Desc for
            // processing without an error.
            for (Attachment attachment : attachments.getAdded()) {
                Matcher embeddedAttachmentMatcher = EMBEDDED_ATTACHMENT_PATTERN.matcher(attachment.getFileName());
                if (embeddedAttachmentMatcher.matches()) {
                    attributesToProcess.add(embeddedAttachmentMatcher.group(1));
                }
            }

            for (Attachment attachment : attachments.getRemoved()) {
                Matcher embeddedAttachmentMatcher = EMBEDDED_ATTACHMENT_PATTERN.matcher(attachment.getFileName());
                if (embeddedAttachmentMatcher.matches() && !attributesToProcess.contains(embeddedAttachmentMatcher.group(1))) {
                    removedWithoutXhtml.add(attachment.getFileName());
                }
            }
        }

        return removedWithoutXhtml;
    }

    /**
     * Collects the XHTML of each defined rich-text attribute, keyed by definition key; attributes
     * whose XHTML is null are left out.
     */
    public Map<String, U> loadXhtmlValues(@NotNull ISpecObjectWrapper<T, U> specObject) {
        Map<String, U> result = new HashMap<>();
        for (T attributeValue : specObject.getValues()) {
            FieldDefinition definition = metadataHelper.getDefinedField(specObject.getType(), specObject.getAttributeId(attributeValue));

            if (definition != null && "rich-text".equals(definition.getType())) {
                U xhtmlValue = specObject.getXhtmlValue(attributeValue);
                if (xhtmlValue != null) {
                    result.put(definition.getKey(), xhtmlValue);
                }
            }
        }

        return result;
    }
}
