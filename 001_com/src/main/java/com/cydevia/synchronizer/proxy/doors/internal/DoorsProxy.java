/*
 * Adapts one DOORS module to the synchronizer proxy interface. On construction it runs a metadata
 * command to fill two shared maps, one of field definitions and one of enum default values, and
 * then checks that the module exists. Reading walks each publication's object tree depth-first and
 * turns every object into a TransferItem with the id "moduleId/absoluteNumber". Type, hierarchy,
 * relations and attachments are filled first; the other values are converted by field type: dates,
 * numbers, enum indexes, and RTF turned into HTML with OLE thumbnails as attachments. Writing
 * sends back only the object heading, found by the absolute number in the item id.
 */
package com.cydevia.synchronizer.proxy.doors.internal;

import com.cydevia.ooxml.oleconverter.IOleConverter;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.Attachment;
import com.cydevia.synchronizer.model.CreateResult;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.OptionFieldDefinition;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.ole.OLEImage;
import com.cydevia.synchronizer.proxy.doors.internal.commands.DoorsCommandCheckModule;
import com.cydevia.synchronizer.proxy.doors.internal.commands.DoorsCommandData;
import com.cydevia.synchronizer.proxy.doors.internal.commands.DoorsCommandLinks;
import com.cydevia.synchronizer.proxy.doors.internal.commands.DoorsCommandMetadata;
import com.cydevia.synchronizer.proxy.doors.internal.commands.DoorsCommandUpdate;
import com.cydevia.synchronizer.proxy.doors.xmlmodel.DoorsAttribute;
import com.cydevia.synchronizer.proxy.doors.xmlmodel.DoorsAttributeDefinition;
import com.cydevia.synchronizer.proxy.doors.xmlmodel.DoorsLink;
import com.cydevia.synchronizer.proxy.doors.xmlmodel.DoorsLinks;
import com.cydevia.synchronizer.proxy.doors.xmlmodel.DoorsMetadata;
import com.cydevia.synchronizer.proxy.doors.xmlmodel.DoorsObject;
import com.cydevia.synchronizer.proxy.doors.xmlmodel.DoorsPublication;
import com.cydevia.synchronizer.spi.AbstractProxy;
import com.rtfparserkit.parser.RtfStringSource;
import com.rtfparserkit.parser.standard.StandardRtfParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DoorsProxy extends AbstractProxy {

    /**
     * Keyed by DOORS attribute name, plus the synthetic keys "relations", "type" and
     * "attachments". It is filled once in loadMetadata, and loadContent throws for any requested
     * key that is missing here.
     */
    private Map<String, FieldDefinition> keyToFieldDefinitions = new HashMap<String, FieldDefinition>();
    /**
     * Holds entries only for enum attributes with a non-empty default. loadContent stores the raw
     * default string when an object lacks that attribute.
     */
    private Map<String, String> keyToDefaultValues = new HashMap<String, String>();
    private IDoorsModule module;
    private IOleConverter oleConverter;
    private final ILogger logger;
    /**
     * handleDateAttribute tries these in list order: first the long English month-name form, then
     * numeric month/day/two-digit year with a time.
     */
    private List<SimpleDateFormat> simpleDateFormats = Arrays.asList(new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH), new SimpleDateFormat(
            "MM/dd/yy HH:mm:ss", Locale.ENGLISH));
    
    public DoorsProxy(@NotNull IDoorsModule module, @NotNull IOleConverter oleConverter, @NotNull ILogger logger) {
        super();
        this.module = module;
        this.oleConverter = oleConverter;
        this.logger = logger;
        // Metadata is loaded before the existence check. If the module is missing, the constructor
        // throws and no proxy is returned.
        loadMetadata();
        boolean moduleExists = module.execute(new DoorsCommandCheckModule()).booleanValue();
        if (!moduleExists) {
            throw new SynchronizationException("Module with ID: " + module.getModuleId() + " does not exist");
        }
    }

    @Override
    @NotNull
    public Collection<Option> getDefinedTypes() {
        // These ids are the same values that loadTransferItem stores under the "type" key.
        return Arrays.asList(new Option("heading", Localization.getString("reqif.headingLabel")), new Option(
                "requirement", Localization.getString("reqif.requirementLabel")));
    }

    /**
     * Load the metadata of the module into the system, to determine the
     * names, IDs and possible values for enums.
     */
    private void loadMetadata() {
        DoorsMetadata doorsMetadata = module.execute(new DoorsCommandMetadata());
        for (DoorsAttributeDefinition doorsAttributeDefinition : doorsMetadata.getAttributeDefinitions()) {
            // If an enum, store definition.
            String type = convertTypeToCydeviaType(doorsAttributeDefinition.getAttributeType(), doorsAttributeDefinition.getName());
            final String attributeName = doorsAttributeDefinition.getName();
            // An Enumeration attribute becomes an option field, and every other type becomes a
            // plain field.
            if (type.equals("option")) {
                // LinkedHashSet keeps the DOORS option order, which matters because loadEnumValue
                // picks options by their index. Each option uses its text as both id and label.
                Set<Option> availableOptions = new LinkedHashSet<Option>();
                for (String availableOption : doorsAttributeDefinition.getAvailableOptions()) {
                    availableOptions.add(new Option(availableOption, availableOption));
                }
                keyToFieldDefinitions.put(attributeName, new OptionFieldDefinition(attributeName, attributeName, type, true, doorsAttributeDefinition
                .isMultiValued(), availableOptions));
                if (!doorsAttributeDefinition.getDefaultValue().isEmpty()) {
                    // If a default value is specified, use this.
                    keyToDefaultValues.put(attributeName, doorsAttributeDefinition.getDefaultValue());
                }
            } else {
                // The name of the field is the same as the key.
                // Make the system attributes read-only
                boolean canUpdate = attributeName.equals("Object Heading");
                keyToFieldDefinitions.put(attributeName, new FieldDefinition(attributeName, attributeName, type, !canUpdate, doorsAttributeDefinition
                        .isMultiValued()));
            }
        }

        // Add the (otherwise undetectable) relation attribute
        Collection<Option> availableRelationOptions = new HashSet<Option>();
        availableRelationOptions.add(new Option("relates_to", Localization.getString("administration.doorsconnector.relationlabels.relatesto")));
        // Declared as multi-valued and read-only with the single option "relates_to";
        // loadTransferItem fills it from module links.
        keyToFieldDefinitions.put("relations", new OptionFieldDefinition("relations", Localization.getString("reqif.relationsLabel"), "relation",
                true, true, availableRelationOptions));

        // "type" and "attachments" are removed from the key list in loadTransferItem before
        // loadContent runs, so they never go through value conversion.
        keyToFieldDefinitions.put("type", new FieldDefinition("type", Localization.getString("definition.type"), "option", true, false));
        keyToFieldDefinitions.put("attachments", new FieldDefinition("attachments", Localization.getString("definition.attachments"), "attachment", true, true));
    }

    @Override
    @NotNull
    public Collection<FieldDefinition> getDefinedFields(@Nullable String typeId) {
        // typeId is ignored, so headings and requirements report the same fields.
        return keyToFieldDefinitions.values();
    }

    /**
     * Maps a DOORS attribute type to the corresponding Cydevia field type.
     */
    private String convertTypeToCydeviaType(String type, String name) {
        // Strings depend on the name: "Created By", "Last Modified By" and "PictureName" become
        // "string", and any other String attribute becomes "rich-text", just like "Text".
        if (type.equals("String")) {
            //Special handling: the following attributes are String attributes,
            //but they hold plain values, so they are handled as plain strings
            //instead of rich text.
            if (name.equals("Created By") || name.equals("Last Modified By")
                    ||
                    name.equals("PictureName")) {
                type = "string";
            } else {
                type = "rich-text";
            }

        } else if (type.equals("Integer")) {
            type = "integer";
        } else if (type.equals("Boolean")) {
            type = "boolean";
        } else if (type.equals("Text")) {
            type = "rich-text";
        } else if (type.equals("Date")) {
            type = "date";
        } else if (type.equals("Enumeration")) {
            type = "option";
        } else if (type.equals("Real")) {
            type = "float";
        } else if (type.equals("Username")) {
            type = "string";
        } else {
            //fallback for unknown types
            type = "unknown";
        }
        return type;
    }

    @Override
    @NotNull
    public Collection<TransferItem> getItems(@NotNull Collection<String> ids, @NotNull Collection<String> keys) {
        // The whole module scope is loaded and then filtered. Ids not found in the module are
        // dropped without error, and the result keeps tree order.
        Collection<TransferItem> filteredTransferItems = new ArrayList<TransferItem>();
        for (TransferItem transferItem : getScopeItems(keys)) {
            if (ids.contains(transferItem.getId())) {
                filteredTransferItems.add(transferItem);
            }
        }
        return filteredTransferItems;
    }

    @Override
    @NotNull
    public Collection<TransferItem> getScopeItems(@NotNull Collection<String> keys) {
        String moduleId = module.getModuleId();
        Collection<TransferItem> transferItems = new ArrayList<TransferItem>();
        int topLevelObjectCounter = 0;
        // Links are fetched once and shared by every object, instead of being queried per item.
        DoorsLinks doorsLinks = module.execute(new DoorsCommandLinks());
        for (DoorsPublication doorsPublication : module.execute(new DoorsCommandData()).getPublications()) {
            List<DoorsObject> requirements = doorsPublication.getRequirements();
            for (DoorsObject doorsObject : requirements) {
                collectTransferItems(doorsObject, moduleId, transferItems, keys, null, topLevelObjectCounter, doorsLinks);
                // The counter is not reset between publications, so top-level positions keep
                // counting: two publications with 2 and 3 top objects give positions 0 to 4.
                topLevelObjectCounter++;
            }
        }
        return transferItems;
    }

    /**
     * Given a {@link DoorsObject}, this builds a tree of
     * {@link TransferItem} objects.
     * 
     * @param doorsObject
     *            the objects to collect from
     * @param moduleId
     *            the moduleId of the object
     * @param keys
     *            the keys that need to be collected.
     * @param parentId
     *            the id of the parent item. Null if toplevel.
     * @param position
     *            the position of the object in the parent
     */
    private void collectTransferItems(DoorsObject doorsObject, String moduleId, Collection<TransferItem> transferItems, Collection<String> keys,
            String parentId, int position, DoorsLinks doorsLinks) {
        TransferItem transferItem = loadTransferItem(doorsObject, moduleId, keys, parentId, position, doorsLinks);
        // Handle collected transferItems
        transferItems.add(transferItem);
        processChildren(doorsObject, moduleId, transferItems, keys, transferItem, doorsLinks);
    }

    private TransferItem loadTransferItem(DoorsObject doorsObject, String moduleId, Collection<String> keys, String parentId, int position,
            DoorsLinks doorsLinks) {
        Map<String, DoorsAttribute> doorsAttributes = loadAttributes(doorsObject);

        // The absolute number is the part of the id that makes each object unique; update() reads
        // it back from the id.
        String absoluteNumber = doorsAttributes.get("Absolute Number").getSingleAttributeValue();

        if (absoluteNumber == null) {
            throw new SynchronizationException("Failed to load absolute number for Doors object.");
        }
        // For example, module "M1" and absolute number "42" give "M1/42", which is also the source
        // id used for link lookup below.
        String transferItemId = moduleId + "/" + absoluteNumber;
        final TransferItem transferItem = new TransferItem(transferItemId);

        // Maybe set the type of the transferItem
        Collection<String> regularKeys = new ArrayList<String>(keys);
        if (regularKeys.remove("type")) {
            // An object counts as a requirement only if it has an "Object Text" attribute with a
            // non-null value; otherwise it is a heading.
            if (doorsAttributes.get("Object Text") != null && doorsAttributes.get("Object Text").getAttributeValue() != null) {
                transferItem.getValues().put("type", "requirement");
            } else {
                transferItem.getValues().put("type", "heading");
            }
        }

        // Maybe set the hierarchy
        if (regularKeys.remove("hierarchy")) {
            // parentId is null for top-level objects, and position is the index among siblings.
            transferItem.getValues().put("hierarchy", new Hierarchy(parentId, position));
        }

        Collection<Attachment> embeddedObjects;
        // The attachment list exists only when "attachments" is requested. A null list tells
        // parseRTF to skip collecting images.
        if (regularKeys.remove("attachments")) {
            // If we need to load attachments from RTF, collect these in the embeddedObjects-collection.
            embeddedObjects = new ArrayList<Attachment>();
            transferItem.put("attachments", embeddedObjects);
        } else {
            embeddedObjects = null;
        }

        if (regularKeys.remove("relations")) {
            // Every outgoing link becomes a "relates_to" relation to the link target.
            ArrayList<Relation> relations = new ArrayList<Relation>();
            // Each outgoing link from this item becomes a "relates_to" relation pointing at the
            // link target.
            for (DoorsLink doorsLink : doorsLinks.getDoorsLinksForSourceId(transferItemId)) {
                relations.add(new Relation("relates_to", doorsLink.getTarget()));
            }
            transferItem.getValues().put("relations", relations);
        }

        // Attachments fill in during this call, because the list was stored in the item before any
        // RTF was parsed.
        loadContent(regularKeys, transferItem, doorsAttributes, embeddedObjects);
        return transferItem;
    }

    private Map<String, DoorsAttribute> loadAttributes(DoorsObject doorsObject) {
        // Iterate over attributes of the current item
        Map<String, DoorsAttribute> doorsAttributes = new HashMap<String, DoorsAttribute>();
        for (DoorsAttribute doorsAttribute : doorsObject.getAttributes()) {
            // If two attributes share a name, the later one replaces the earlier one.
            doorsAttributes.put(doorsAttribute.getName(), doorsAttribute);
        }
        return doorsAttributes;
    }

    /**
     * Complete the transferItem with content for the requested keys.
     */
    private void loadContent(Collection<String> keys, TransferItem transferItem, Map<String, DoorsAttribute> doorsAttributes,
            Collection<Attachment> embeddedObjects) {
        for (String key : keys) {
            FieldDefinition fieldDefinition = keyToFieldDefinitions.get(key);
            DoorsAttribute doorsAttribute = doorsAttributes.get(key);
            // Any requested key without a field definition aborts the whole load.
            if (fieldDefinition == null) {
                throw new SynchronizationException("Tried to load unknown attribute " + key);
            } else {
                Object convertedValue;
                // For an absent attribute, the order is: enum default if one exists, else an empty
                // list for multi-valued fields, else null.
                if (doorsAttribute == null) {
                    if (keyToDefaultValues.get(key) != null) {
                        convertedValue = keyToDefaultValues.get(key);
                    } else {
                        convertedValue = (fieldDefinition.isMultiValued() ? Collections.EMPTY_LIST : null);
                    }
                } else if (fieldDefinition.isMultiValued()) {
                    // Every multi-valued field here is expected to be an OptionFieldDefinition.
                    // Its options are copied into a list so that index lookup follows the declared
                    // order.
                    convertedValue = loadMultiEnum(doorsAttribute.getAttributeValues(), new ArrayList<Option>(
                            ((OptionFieldDefinition) fieldDefinition).getAvailableOptions()));
                } else {
                    convertedValue = processSingleValuedAttributes(doorsAttribute.getSingleAttributeValue(), fieldDefinition, embeddedObjects);
                }
                transferItem.getValues().put(key, convertedValue);
            }
        }
    }

    /**
     * Process single valued attributes.
     * 
     * @param value the value to process
     * @param fieldDefinition the type of the value
     * @param embeddedObjects the embedded objects to store, may be null
     * @return null if the value is null, otherwise the converted value
     * @throws SynchronizationException
     *             if the RTF value could not be parsed correctly.
     */
    private Object processSingleValuedAttributes(String value, FieldDefinition fieldDefinition, Collection<Attachment> embeddedObjects) {
        // A null value gives null for every field type, so no converter below ever sees null.
        if (value == null) {
            return null;
        }
        Object convertedValue;
        if (fieldDefinition.getType().equals("date")) {
            convertedValue = handleDateAttribute(value);
        } else if (fieldDefinition.getType().equals("float")) {
            // Number parse errors surface as NumberFormatException rather than
            // SynchronizationException.
            convertedValue = Float.parseFloat(value);
        } else if (fieldDefinition.getType().equals("integer")) {
            convertedValue = Integer.parseInt(value);
        } else if (fieldDefinition.getType().equals("option")) {
            // Single enum values arrive as option indexes, not as option texts.
            convertedValue = loadEnumValue(value, ((OptionFieldDefinition) fieldDefinition).getAvailableOptions());
        } else if (fieldDefinition.getType().equals("rich-text")) {
            // Only values that begin with an RTF header are parsed. Other rich-text values are
            // kept exactly as they are.
            convertedValue = value.startsWith("{\\rtf") ?
                    parseRTF(fieldDefinition.getKey(), value, embeddedObjects) : value;
        } else if (fieldDefinition.getType().equals("string")) {
            convertedValue = value;
        } else if (fieldDefinition.getType().equals("boolean")) {
            // Only the exact string "1" is true, so "0", "true" or "yes" all become false.
            convertedValue = "1".equals(value);
        } else {
            convertedValue = value;
        }
        return convertedValue;
    }

    private List<String> loadMultiEnum(Collection<String> attributeValues, Collection<Option> availableOptions) {
        List<String> selectedOptions = new ArrayList<String>();
        for (String attributeValue : attributeValues) {
            selectedOptions.add(loadEnumValue(attributeValue, availableOptions));
        }
        return selectedOptions;
    }

    private String loadEnumValue(String attributeValue, Collection<Option> availableOptions) {
        // The value is a zero-based index. For example, "2" with options [Low, Medium, High] gives
        // "High". An index past the last option throws SynchronizationException.
        int index = Integer.parseInt(attributeValue);
        if (index >= availableOptions.size()) {
            throw new SynchronizationException(String.format("Invalid enum selection %s with available values %s.", index, availableOptions));
        }
        return new ArrayList<Option>(availableOptions).get(index).getId();
    }

    private Date handleDateAttribute(String attributeValue) {
        Date returnValue = null;
        ParseException parseException = null;
        // The first format that parses wins. Clearing the exception on success means a failure
        // from an earlier format is not reported.
        for (SimpleDateFormat simpleDateFormat : simpleDateFormats) {
            try {
                returnValue = simpleDateFormat.parse(attributeValue);
                parseException = null;
                break;
            } catch (ParseException e) {
                parseException = e;
            }
        }
        //Unable to parse the Date Format from Doors
        //Throw last known exception
        if (parseException != null) {
            throw new SynchronizationException("Could not parse Date value from Doors Attribute", parseException);
        }

        //Nothing parsed -> exception
        if (returnValue == null) {

            // All parsers returned correct values, but no parser parsed to date
            // and threw no parse exception. This should not happen. If it does,
            // an exception needs to be thrown and a new Date Format has been
            // discovered
            throw new RuntimeException("Unexpected exception parsing date value " + attributeValue + " from Doors");
        }
        return returnValue;
    }

    private void processChildren(DoorsObject doorsObject, String moduleId, Collection<TransferItem> transferItems, Collection<String> keys,
            TransferItem transferItem, DoorsLinks doorsLinks) {
        List<DoorsObject> children = doorsObject.getChildren();
        // Children may be null for leaf objects. Positions restart at 0 under each parent, and the
        // parent id is this item's id.
        if (children != null) {
            int childPosition = 0;
            for (DoorsObject childDoorsObject : children) {
                collectTransferItems(childDoorsObject, moduleId, transferItems, keys, transferItem.getId(), childPosition, doorsLinks);
                childPosition++;
            }
        }
    }

    /**
     * Parses a given text in RTF format and generates an HTML string
     * with the necessary formatting.
     * 
     * @param rtfString
     *            the string to parse
     * @param embeddedObjects
     *            a collection to insert OLE objects into.
     * @return String The HTML string representation of the input string
     */
    private String parseRTF(String key, String rtfString, Collection<Attachment> embeddedObjects) {
        // The converter gets the field key and the OLE converter's image format. It produces both
        // the HTML and the list of OLE thumbnails.
        RtfToHtmlConverter rtfListenerAdaptor = new RtfToHtmlConverter(key, oleConverter.getConvertedImageFormat());
        StandardRtfParser standardRtfParser = new StandardRtfParser();
        try {
            standardRtfParser.parse(new RtfStringSource(rtfString), rtfListenerAdaptor);
        } catch (IOException e) {
            throw new SynchronizationException("Could not parse RTF string", e);
        }
        // Images are kept only when the caller asked for attachments.
        if (embeddedObjects != null) {
            for (OLEImage oleImage : rtfListenerAdaptor.getThumbnails()) {
                Attachment attachment = convertImage(oleImage);
                // Failed conversions come back as null and are left out, so the other images are
                // still kept.
                if (attachment != null) {
                    embeddedObjects.add(attachment);
                }
            }
            // When any thumbnail was found, the raw RTF is attached as key + ".rtf", even if every
            // conversion failed.
            if (!rtfListenerAdaptor.getThumbnails().isEmpty()) {
                embeddedObjects.add(new Attachment(key + ".rtf", IOUtils.toInputStream(rtfString)));
            }
        }

        return rtfListenerAdaptor.getHtmlStringWithFormatting();
    }
    
    /**
     * Converts an image from WMF format to the {@link IOleConverter}'s
     * converted image format.
     * 
     * @param oleImage the OleImage to convert.
     * @return the converted image, or null if an exception occurred during the
     *         conversion.
     */
    private Attachment convertImage(OLEImage oleImage) {
        try {
            // Each thumbnail goes through convertWmf to the converter's output format. The new
            // name adds that format's extension; for example, "pic1" with format "png" becomes
            // "pic1.png".
            byte[] converted = oleConverter.convertWmf(ByteBuffer.wrap(oleImage.getData()), "Convert OLE thumbnail from Doors");
            String newName = oleImage.getName() + "." + oleConverter.getConvertedImageFormat().getFormatName();
            return new Attachment(newName, new ByteArrayInputStream(converted));
        } catch (Exception e) {
            logger.error("Failed to convert OLE thumbnail: " + e.getMessage());
            return null;
        }
    }

    @Override
    public boolean isHierarchySupported() {
        // This matches the "hierarchy" values that loadTransferItem builds from parent id and
        // sibling position.
        return true;
    }

    /**
     * Update the values on DOORS. Only the object heading can be updated.
     */
    @Override
    @NotNull
    public List<UpdateResult> update(@NotNull List<TransferItem> items) {
        // One result is added per item, in the same order as the input list.
        List<UpdateResult> results = new ArrayList<UpdateResult>();
        for (TransferItem item : items) {
            String id = item.getId();
            if (id != null) {
                // This takes the second segment of the "moduleId/absoluteNumber" id built in
                // loadTransferItem.
                String absoluteNumber = id.split("/")[1];
                // Items without an "Object Heading" value get a failure result and are not sent to
                // DOORS.
                if (item.getValues().containsKey("Object Heading")) {
                    // The heading is removed from the item's value map as it is read, so the
                    // caller's item changes.
                    String objectHeading = (String) item.getValues().remove("Object Heading");
                    // A null heading is sent as an empty string.
                    module.execute(new DoorsCommandUpdate(objectHeading == null ? "" : objectHeading, absoluteNumber), true);
                    results.add(UpdateResult.success());
                } else {
                    results.add(new UpdateResult("Update failed."));
                }
            } else {
                // An item without an id would be a new object; creation is refused with a
                // CreateResult that has a null id.
                results.add(new CreateResult(null, "Creating object is not supproted."));
            }
        }

        return results;
    }
}
