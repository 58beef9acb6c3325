/*
 * Translates Jira REST issue data into synchronizer TransferItems and back, using metadata read
 * from Jira's field list. The constructor fills three maps from that list: field definitions by
 * synchronizer key, synchronizer key to Jira field id, and Jira field id to custom schema type. It
 * also adds hand-made time-tracking, item-URL and item-id fields. Reading an issue looks up each
 * requested key in these maps and picks a converter by field type. Writing is handed to a
 * TransferItemToIssueConverter, which gets this object as its IMetadataHelper. Jira error
 * responses can also be rewritten into shorter messages that name the failing field.
 */
package com.cydevia.synchronizer.proxy.jira;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.Duration;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.proxy.jira.json.Issue;
import com.cydevia.synchronizer.proxy.jira.json.JiraRelation;
import com.cydevia.synchronizer.proxy.jira.json.UpdateIssue;
import com.cydevia.synchronizer.proxy.jira.model.JiraComment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Translator class for converting Cydevia Items to Jira Issues and vice versa
 */
class JiraProxyTranslator implements IMetadataHelper {

    /**
     * Custom type of a two-level select; loadDefinedField splits each such field into a "_root"
     * and a "_child" key that share one Jira id.
     */
    private static final String CASCADINGSELECT =
            "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect";
    /**
     * Custom type of the sprint field; its values arrive as a list of strings and are parsed by
     * convertFromSprint rather than by the type switch.
     */
    private static final String JIRA_SPRINT_CUSTOM_TYPE =
            "com.pyxis.greenhopper.jira:gh-sprint";
    /**
     * Custom type of project picker fields; their values are read by convertFromProject, which
     * returns only the project id.
     */
    private static final String JIRA_PROJECT_CUSTOM_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:project";

    /**
     * Custom types whose options are keyed by "value" rather than "name" (see getOptionValueKey)
     * and which isCustomOption reports as custom options.
     */
    static final Collection<String> JIRA_SELECT_TYPES = Collections.unmodifiableCollection(new HashSet<String>(Arrays
            .asList(
                    "com.atlassian.jira.plugin.system.customfieldtypes:select",
                    "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes",
                    CASCADINGSELECT)));
    /**
     * Jira schema item types that findFieldType maps straight to the "option" field type.
     */
    private static final Collection<String> OPTION_FIELDS = Collections.unmodifiableCollection(new HashSet<String>(
            Arrays.asList("priority", "resolution",
                    "component", "version", "issuetype",
                    "status")));
    /**
     * Jira "system" schema ids that loadSystemStringField treats as rich text, which is read with
     * both raw and rendered values.
     */
    private static final Collection<String> RICH_TEXT_FIELDS = Collections.unmodifiableCollection(new HashSet<String>(Arrays
            .asList("description", "environment")));
    /**
     * System string ids that loadSystemStringField maps to plain "string".
     */
    private static final Collection<String> STRING_FIELDS =
            Collections.unmodifiableCollection(new HashSet<String
                    >(Arrays.asList("summary", "labels")));
    private static final Collection<String> USER_FIELDS =
            Collections.unmodifiableCollection(new HashSet<String
                    >(Arrays.asList("user")));
    /**
     * Field definitions keyed by synchronizer key, for example "comments" rather than Jira's
     * "comment", and "customfield_10010_root" for a cascading root.
     */
    private Map<String, FieldDefinition> definedFields = new HashMap<String, FieldDefinition>();
    /**
     * Synchronizer key to Jira field id; several keys can share one id, such as the three
     * timetracking keys or the two cascading keys.
     */
    private Map<String, String> keyToFieldMap = new HashMap<String, String>();
    /**
     * Jira field id to custom schema type; only the loadCustom* methods fill it, so system fields
     * have no entry and every custom-type check returns false for them.
     */
    private Map<String, String> customTypeMap = new HashMap<String, String>();
    private ILogger log;
    @NotNull
    private String serverUrl;
    @NotNull
    private final TransferItemToIssueConverter itemToIssue;

    /**
     * Fields are loaded before the converter is created, so the maps are already filled when the
     * converter receives this object.
     */
    @SuppressWarnings("squid:S1989")
    public JiraProxyTranslator(@NotNull JSONArray fieldsArray, @NotNull ILogger log, @NotNull String serverUrl)
            throws JSONException {
        this.log = log;
        this.serverUrl = serverUrl;
        loadDefinedFields(fieldsArray);
        itemToIssue = new TransferItemToIssueConverter(this);
    }

    /**
     * Converts a Cydevia TransferItem to an issue update for saving back to Jira.
     * @param transferItem the item to be saved/created
     * @param oldItem the original Jira item corresponding to the given transferItem
     */
    @NotNull
    public UpdateIssue transferItemToIssue(@NotNull TransferItem transferItem, @Nullable TransferItem oldItem, @NotNull Collection<String> includeKeys, @NotNull Map<String, String> conversionErrors) {
        return itemToIssue.convertForUpdate(transferItem, oldItem, includeKeys, conversionErrors);
    }

    /**
     * Builds a TransferItem from an Issue
     *
     * @param mapIssue the Issue to convert to a TransferItem.
     */
    @SuppressWarnings("squid:S134")
    public TransferItem issueToTransferItem(Issue mapIssue, Collection<String> keys) {
        // A null issue gives a null result instead of an exception.
        TransferItem transferItem = null;

        if (mapIssue != null) {
            transferItem = new TransferItem(mapIssue.getKey());

            for (String key : keys) {
                FieldDefinition fieldDefinition = definedFields.get(key);
                // Every requested key must be known; one unknown key aborts the whole conversion
                // with a SynchronizationException.
                String jiraFieldId = getJiraFieldId(key);

                if (jiraFieldId == null) {
                    throw new SynchronizationException("Tried to read unknown field: " + key);
                }

                // The raw value is looked up by Jira field id, but the rendered value is looked up
                // by the synchronizer key, so the two lookups can use different names.
                Object sourceValue = mapIssue.getFields().get(jiraFieldId);
                transferItem.put(key, convertValue(key, fieldDefinition, sourceValue, mapIssue.getRenderedFields().get(key)));
            }
            // These puts run after the loop, so they replace whatever the loop stored under the
            // same key; for issue ABC-1 the URL is serverUrl followed by "/browse/ABC-1".
            if (keys.contains("com.cydevia.synchronizer:item-url")) {
                transferItem.put("com.cydevia.synchronizer:item-url", serverUrl + "/browse/" + mapIssue.getKey());
            }

            if (keys.contains("com.cydevia.synchronizer:jira:item-id")) {
                transferItem.put("com.cydevia.synchronizer:jira:item-id", mapIssue.getKey());
            }
        }
        return transferItem;
    }

    @Override
    @Nullable
    public String getJiraFieldId(@NotNull String key) {
        return keyToFieldMap.get(key);
    }

    /**
     * Multi-valued fields become a list of converted elements. Single-valued fields are converted
     * once, with the rendered value passed along for rich text. This method reads fieldDefinition
     * without a null check, so issueToTransferItem must pass a key that is present in
     * definedFields.
     */
    private Object convertValue(String key, FieldDefinition fieldDefinition, Object sourceValue, Object renderedValue) {
        Object convertedValue;
        if (fieldDefinition.isMultiValued()) {
            Collection<Object> values = Collections.emptyList();

            if (sourceValue instanceof Collection<?>) {
                // A plain JSON array is used as it is.
                values = (Collection<Object>) sourceValue;
            } else if (key.equals("comments") && sourceValue != null) {
                // The comment field arrives as a page object, and its element list sits under its
                // own "comments" entry.
                values = (Collection<Object>) ((Map<String, Object>) sourceValue).get("comments");
            } else if (sourceValue == null) {
                values = Collections.emptyList();
            } else {
                // Any other shape is logged and leaves the list empty, so the key is stored with
                // an empty collection.
                log.error("Failed to convert data for key " + key);
            }
            Collection<Object> convertedValues = new ArrayList<>(values.size());

            // Elements are converted without a rendered value, and null results are dropped. For
            // example, inward-only issue links convertToRelation cannot map disappear from the
            // list.
            for (Object value : values) {
                Object convertArrayValue = convertSingleValue(value, null, fieldDefinition.getKey(), fieldDefinition.getType());
                if (convertArrayValue != null) {
                    convertedValues.add(convertArrayValue);
                }
            }
            convertedValue = convertedValues;
        } else {
            convertedValue = convertSingleValue(sourceValue, renderedValue, fieldDefinition.getKey(), fieldDefinition.getType());
        }
        return convertedValue;
    }

    /**
     * A null source always gives null. Sprint and project fields are checked first, then cascading
     * selects, then the definition type picks the converter. An unknown type throws.
     */
    private Object convertSingleValue(@Nullable Object sourceValue, @Nullable Object renderedValue, @NotNull String fdKey, @NotNull String fdType) {
        Object convertedValue = null;
        if (sourceValue == null) {
            return null;
        }

        // customTypeMap is keyed by Jira id, and fdKey only matches it because findMappedKey
        // leaves custom field ids unchanged.
        if (isJiraSprintField(fdKey)) {
            return convertFromSprint(sourceValue);
        }

        if (isJiraProjectField(fdKey)) {
            return convertFromProject(sourceValue);
        }

        // Cascading and ordinary keys alike must map to a Jira id here; ObjectUtils.notNull is
        // applied to that lookup.
        final String jiraId = (String) ObjectUtils.notNull(getJiraFieldId(fdKey));
        CascadingSelectType cascadingSelectType = getCascadingSelectType(fdKey);
        if (cascadingSelectType != null) {
            // A cascading value is a map; the root reads its own option, and the child reads the
            // nested "child" option. Both use the Jira id, whose select type makes
            // getOptionValueKey return "value".
            Map<String, Object> cascadingSelect = (Map<String, Object>) sourceValue;
            if (cascadingSelectType == CascadingSelectType.ROOT) {
                convertedValue = getOptionValue(sourceValue, jiraId);
            } else if (cascadingSelectType == CascadingSelectType.CHILD) {
                convertedValue = getOptionValue(cascadingSelect.get("child"), jiraId);
            }
        } else {
            // Options and users are both reduced to one string; select custom fields give their
            // "value" entry and other fields give their "name" entry.
            if (fdType.equals("option") || fdType.equals("user")) {
                convertedValue = getOptionValue(sourceValue, fdKey);
            } else if (fdType.equals("string") || fdType.equals("text")) {
                convertedValue = sourceValue;
            } else if (fdType.equals("date-time")) {
                // Full timestamps need milliseconds and a numeric zone offset such as +0000 to
                // parse; otherwise convertToDate logs the error and returns null.
                convertedValue = convertToDate(sourceValue, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            } else if (fdType.equals("date")) {
                convertedValue = convertToDate(sourceValue, "yyyy-MM-dd");
            } else if (fdType.equals("jira:rich-text")) {
                // Rich text keeps the raw string together with the rendered form from the issue's
                // renderedFields.
                convertedValue = new JiraRichText((String) sourceValue, (String) renderedValue);
            } else if (fdType.equals("relation")) {
                convertedValue = convertToRelation(sourceValue, false);
            } else if (fdType.equals("jira:comment")) {
                convertedValue = convertToComment(sourceValue);
            } else if (fdType.equals("attachment")) {
                convertedValue = convertToAttachment(sourceValue);
            } else if (fdType.equals("jira:duration")) {
                // Time-tracking keys share the "timetracking" object; "timetracking.timeSpent"
                // gives subkey "timeSpent", whose seconds are read from "timeSpentSeconds".
                String subkey = fdKey.substring("timetracking.".length());
                @SuppressWarnings("unchecked")
                final Map<String, Object> sourceMap = (Map<String, Object>) sourceValue;
                final String stringRepresentation = (String) sourceMap.get(subkey);
                if (stringRepresentation != null) {
                    // Seconds become whole minutes by integer division, so 5400 gives 90 and 150
                    // gives 2. A missing text entry leaves the result null.
                    long seconds = ((Number) sourceMap.get(subkey + "Seconds")).longValue();
                    convertedValue = new Duration(stringRepresentation, seconds / 60);
                }
            } else if (fdType.equals("float")) {
                // JSON numbers of any numeric class are narrowed to float.
                convertedValue = ((Number) sourceValue).floatValue();
            } else {
                throw new SynchronizationException("Tried to load unsupported field '" + fdKey + "', type not supported: " + fdType);
            }
        }
        return convertedValue;
    }

    @NotNull
    private String getOptionValue(@Nullable Object sourceValue, @NotNull String key) {
        // The key decides whether the option's "value" or "name" entry is read; a null option
        // gives null.
        return getStringFromMap(sourceValue, getOptionValueKey(key));
    }

    /**
     * A new SimpleDateFormat is built per call. A parse failure is logged and gives null rather
     * than aborting the item.
     */
    private Date convertToDate(Object sourceValue, String jiraDateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(jiraDateFormat);
        Date parsedDate = null;
        try {
            parsedDate = sdf.parse((String) sourceValue);
        } catch (ParseException e) {
            log
                    .error("convertToDateTime(" + sourceValue + "): Could not parse the date. " + e
                            .getLocalizedMessage());
        }
        return parsedDate;
    }

    @Nullable
    public Object convertToRelation(@NotNull Object sourceValue, boolean extended) {
        Object convertedValue = null;
        @SuppressWarnings("unchecked")
        Map<String, Object> sourceLink = (Map<String, Object>) sourceValue;
        if (sourceLink.containsKey("outwardIssue")) {
            // Each path is walked through nested maps by getStringFromMap, for example type, then
            // name.
            String typeName = getStringFromMap(sourceValue, "type", "name");
            String key = getStringFromMap(sourceValue, "outwardIssue", "key");
            if (extended) {
                convertedValue = new JiraRelation(Integer.valueOf(getStringFromMap(sourceValue, "id")), typeName, key);
            } else {
                convertedValue = new Relation(typeName, key);
            }
        }
        return convertedValue;
    }

    private Object convertToComment(Object sourceValue) {
        // The author is taken as the nested author name; the created timestamp uses the same full
        // format as date-time fields.
        String authorName = getStringFromMap(sourceValue, "author", "name");
        String body = getStringFromMap(sourceValue, "body");
        Date created = parseDateFromMap(sourceValue, "created");
        return new JiraComment(authorName, body, created);
    }

    private Object convertToAttachment(Object sourceValue) {
        // Only the attachment id and file name are kept.
        String attachmentId = getStringFromMap(sourceValue, "id");
        String attachmentName = getStringFromMap(sourceValue, "filename");
        return new JiraAttachment(attachmentId, attachmentName);
    }

    @NotNull
    private String convertFromSprint(@NotNull Object sourceValue) {
        // Only the first sprint string is read. For a string containing "[id=7,name=..." the text
        // between "[id=" and the next comma gives "7". That is why loadDefinedField stores sprint
        // fields as single-valued.
        String sprintString = ((ArrayList<String>) sourceValue).get(0);
        int idx = sprintString.indexOf("[id=");
        return sprintString.substring(idx + 4, sprintString.indexOf(",", idx));
    }

    @NotNull
    private String convertFromProject(@NotNull Object sourceValue) {
        // Project values are maps, and only their "id" entry is kept.
        return (String) ((Map) sourceValue).get("id");
    }

    private Date parseDateFromMap(Object sourceValue, String mapValue) {
        String jiraDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        SimpleDateFormat sdf = new SimpleDateFormat(jiraDateFormat);
        Date parsedDate = null;
        try {
            // The value is read through getStringFromMap, and a parse failure is logged and yields
            // null.
            parsedDate = sdf.parse(getStringFromMap(sourceValue, mapValue));
        } catch (ParseException e) {
            log
                    .error("convertSingleValue(" + sourceValue + ", " + mapValue
                            + "): Could not parse the date. " + e.getLocalizedMessage());
        }
        return parsedDate;
    }

    /**
     * Returns the live values view of the map, which includes the synthetic time-tracking, URL and
     * item-id definitions.
     */
    public Collection<FieldDefinition> getDefinedFields() {
        return definedFields.values();
    }

    private void generateMessages(Map<String, ? extends Object> checkIssue, StringBuilder errorMessages) {
        // The customfield rewrite runs first; the standard rewrites then strip JSON punctuation
        // from the whole text.
        if (errorMessages.indexOf("customfield_") > -1) {
            generateCustomfieldMessage(checkIssue, errorMessages);
        }
        replaceStandardOutput(errorMessages, (String) checkIssue.get("type"));
    }

    /**
     * Takes Jira's raw error JSON text together with the issue map that was sent, and returns the
     * readable version.
     */
    public String fixErrorMessages(Map<String, ? extends Object> checkIssue, String errorMessages) {
        StringBuilder builder = new StringBuilder(errorMessages);
        generateMessages(checkIssue, builder);
        return builder.toString();
    }

    private void generateCustomfieldMessage(Map<String, ? extends Object> checkIssue, StringBuilder errorMessages) {
        // Only the first custom field id in the text is examined.
        int index = errorMessages.indexOf("customfield_");
        // Takes 17 characters: the 12-character "customfield_" prefix plus five more, as in
        // "customfield_10010".
        String customfieldKey = errorMessages.substring(index, index + 17);
        String customfieldLabel = getFieldDefinitionLabel(customfieldKey);
        // Every occurrence of this text is replaced with a message naming the first field and the
        // value that was sent for it.
        String oldMessage = "Option id 'null' is not valid";
        String newMessage = "Value '" + checkIssue.get(customfieldKey) + "' is not valid for field '"
                + customfieldLabel + "'.";
        replaceAllSB(errorMessages, oldMessage, newMessage);
    }

    /**
     * Definitions are keyed by synchronizer key, which equals the Jira id for ordinary custom
     * fields. The result looks like "customfield_10010 (Label)"; an unknown id is reported in the
     * text itself.
     */
    private String getFieldDefinitionLabel(String fieldId) {
        if (definedFields.containsKey(fieldId)) {
            FieldDefinition fieldDefinition = definedFields.get(fieldId);
            return fieldDefinition.getKey() + " (" + fieldDefinition.getLabel() + ")";
        } else {
            return fieldId + " NOT FOUND IN THE FIELD DEFINITION ";
        }
    }

    /**
     * Order matters: once "}" and quotes are gone the JSON wrapper matches the last pattern.
     * {"errorMessages":[],"errors":{"summary":"required"}} becomes
     * {errorMessages:[],errors:{summary:required and finally summary:required.
     */
    private void replaceStandardOutput(StringBuilder errorMessages, String typeName) {
        String newMessage = "Value '" + typeName + "' is not valid for field 'type'.";
        replaceAllSB(errorMessages, "issue type is required", newMessage);
        replaceAllSB(errorMessages, "Could not find issuetype by id or name.", newMessage);
        replaceAllSB(errorMessages, "}", "");
        replaceAllSB(errorMessages, "\"", "");
        replaceAllSB(errorMessages, "{errorMessages:[],errors:{", "");
    }

    /**
     * The search resumes after the inserted text, so replacement text is never rescanned. This
     * keeps the loop finite even when "to" contains "from". With an empty "to" the search resumes
     * at the same index.
     */
    private void replaceAllSB(StringBuilder sb, String from, String to) {
        for (int index = sb.indexOf(from); index != -1; index = sb.indexOf(from,
                index + to.length())) {
            sb.replace(index, index + from.length(), to);
        }
    }

    /**
     * Unknown keys are skipped, and the set removes duplicates; the root and child keys of one
     * cascading field yield a single Jira id.
     */
    public Collection<String> getMappedKeys(Collection<String> keys) {
        Collection<String> mappedKeys = new HashSet<>();
        for (String key : keys) {
            String mappedKey = getJiraFieldId(key);
            if (mappedKey != null) {
                mappedKeys.add(mappedKey);
            }
        }
        return mappedKeys;
    }

    /**
     * Walks a path of keys through nested maps, for example ("author", "name"). A null at any
     * level gives null, and carriage returns are removed from the final string.
     */
    private String getStringFromMap(@Nullable Object mapObj, String... keys) {
        if (mapObj == null) {
            return null;
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) mapObj;

            Object value = map.get(keys[0]);
            if (keys.length > 1) {
                return getStringFromMap(value, Arrays.copyOfRange(keys, 1, keys.length));
            } else if (value != null) {
                return value.toString().replaceAll("\r", "");
            } else {
                return null;
            }
        }
    }

    /**
     * Builds a link payload with the given issue as the inward side and the relation target as the
     * outward side, with the relation role as the link type name.
     */
    public Map<String, Object> relationToMap(String issueKey, Relation relation) {
        Map<String, Object> result = new HashMap<>();
        result.put("type", Collections.singletonMap("name", relation.getRole()));
        result.put("inwardIssue", Collections.singletonMap("key", issueKey));
        result
                .put("outwardIssue", Collections.singletonMap("key", relation.getTargetId()));
        return result;
    }

    @SuppressWarnings("squid:S2259")
    private void loadDefinedFields(JSONArray fields) throws JSONException {
        for (int fieldIndex = 0; fieldIndex < fields.length(); fieldIndex++) {
            JSONObject field = fields.getJSONObject(fieldIndex);
            loadDefinedField(field);
        }


        // Three keys all map to the single "timetracking" Jira field; the subkey after the dot
        // selects the part.
        addTimeTrackingField("timetracking.originalEstimate", "Original Estimate");

        addTimeTrackingField("timetracking.timeSpent", "Time Spent");

        addTimeTrackingField("timetracking.remainingEstimate", "Remaining Estimate");

        addURLField(IProxy.FIELD_ITEM_URL.getKey());
        addItemIdField(JiraProxy.FIELD_ITEM_ID.getKey());
    }

    @SuppressWarnings({"squid:S2259", "squid:MethodCyclomaticComplexity"})
    private void loadDefinedField(@NotNull JSONObject field) throws JSONException {
        if (field.has("schema")) {
            JSONObject schema = field.getJSONObject("schema");
            String fieldKey = field.getString("id");
            String fieldLabel = field.getString("name");
            boolean isReadOnly = false;
            String fieldType = null;
            String schemaType = schema.getString("type");
            // For arrays, the element type comes from "items"; an array without "items" stays
            // unsupported.
            boolean isMultiValued = "array".equals(schemaType);
            String jiraType;

            // The comment field reports a page object rather than an array, so it is forced to
            // multi-valued here; convertValue unpacks the page.
            if ("comments-page".equals(schemaType)) {
                fieldType = "jira:comment";
                isMultiValued = true;
            } else if ("option-with-child".equals(schemaType)) {
                fieldType = loadCustomStringField(schema, fieldKey);
                isMultiValued = true;
            } else {
                if (isMultiValued) {
                    jiraType = schema.has("items") ? schema.getString("items") : null;
                } else {
                    jiraType = schemaType;
                }
                if (jiraType != null) {
                    fieldType = findFieldType(schema, fieldKey, jiraType);
                }
            }
            if (fieldType == null) {
                log.debug("Unsupported field type for key '" + fieldKey + "': " + field);
            } else if (isCascadingSelect(fieldKey)) {
                String rootKey = fieldKey + "_root";
                String childKey = fieldKey + "_child";
                keyToFieldMap.put(rootKey, fieldKey);
                keyToFieldMap.put(childKey, fieldKey);
                addFieldDefinition(rootKey, Localization
                        .getString("synchronizer.jira.cascadingSelect.root", new String[]{fieldLabel}), "option", isReadOnly, false);
                addFieldDefinition(childKey, Localization
                        .getString("synchronizer.jira.cascadingSelect.child", new String[]{fieldLabel}), "option", isReadOnly, false);
            } else {
                keyToFieldMap.put(findMappedKey(fieldKey), fieldKey);
                // Sprint fields are single-valued regardless of the schema, because
                // convertFromSprint returns only the first sprint.
                if (isJiraSprintField(fieldKey)) {
                    addFieldDefinition(findMappedKey(fieldKey), fieldLabel, fieldType, isReadOnly, false);
                } else {
                    addFieldDefinition(findMappedKey(fieldKey), fieldLabel, fieldType, isReadOnly, isMultiValued);
                }
            }
        }
    }

    @Nullable
    @Override
    public CascadingSelectType getCascadingSelectType(@NotNull String key) {
        final String jiraId = getJiraFieldId(key);

        if ((jiraId != null) && isCascadingSelect(jiraId)) {
            return key.endsWith("_root") ?
                    CascadingSelectType.ROOT : CascadingSelectType.CHILD;
        } else {
            return null;
        }
    }

    private boolean isCascadingSelect(@NotNull String jiraId) {
        return CASCADINGSELECT.equals(customTypeMap.get(jiraId));
    }

    @NotNull
    private String findMappedKey(@NotNull String fieldKey) {
        String mappedKey;
        if (fieldKey.equals("comment")) {
            mappedKey = "comments";
        } else if (fieldKey.equals("issuelinks")) {
            mappedKey = "relations";
        } else if (fieldKey.equals("attachment")) {
            mappedKey = "attachments";
        } else if (fieldKey.equals("issuetype")) {
            mappedKey = "type";
        } else {
            mappedKey = fieldKey;
        }
        return mappedKey;
    }

    @SuppressWarnings("squid:S1172") //false positive on unused schema parameter
    private String findFieldType(@NotNull JSONObject schema, @NotNull String fieldKey, @NotNull String jiraType) throws JSONException {
        String fieldType = null;
        if (jiraType.equals("string")) {
            // Custom string fields are classified by custom type, and system ones by their
            // "system" id.
            if (schema.has("custom")) {
                fieldType = loadCustomStringField(schema, (fieldKey));
            } else {
                fieldType = loadSystemStringField(schema);
            }
        } else if ("option".equals(jiraType)) {
            fieldType = loadCustomStringField(schema, (fieldKey));
        } else if (OPTION_FIELDS.contains(jiraType)) {
            fieldType = "option";
        } else if (USER_FIELDS.contains(jiraType)) {
            fieldType = "user";
        } else if (jiraType.equals("status") || jiraType.equals("issuetype")) {
            fieldType = "option";
        } else if (jiraType.equals("string")) {
            fieldType = "string";
        } else if (jiraType.equals("comment")) {
            fieldType = "jira:comment";
        } else if (jiraType.equals("attachment")) {
            fieldType = "attachment";
        } else if (jiraType.equals("issuelinks") && fieldKey.equals("issuelinks")) {
            fieldType = "relation";
        } else if (jiraType.equals("date")) {
            fieldType = "date";
        } else if (jiraType.equals("datetime")) {
            fieldType = "date-time";
        } else if ("number".equals(jiraType)) {
            // Number, any and project schemas are supported only as custom fields; system fields
            // of these types return null.
            if (schema.has("custom"))
                fieldType = loadCustomNumberField(schema, fieldKey);
        } else if ("any".equals(jiraType)) {
            if (schema.has("custom"))
                fieldType = loadCustomAnyField(schema, fieldKey);
        } else if("project".equals(jiraType)) {
            if (schema.has("custom"))
                fieldType = loadCustomProjectField(schema, fieldKey);
        }
        return fieldType;
    }

    @Nullable
    private String loadSystemStringField(@NotNull JSONObject schema) throws JSONException {
        String fieldType = null;
        //this is a standard field, either rich-text or plain string
        Object system = schema.get("system");
        if (RICH_TEXT_FIELDS.contains(system)) {
            fieldType = "jira:rich-text";
        } else if (STRING_FIELDS.contains(system)) {
            fieldType = "string";
        }
        return fieldType;
    }

    @Nullable
    private String loadCustomStringField(@NotNull JSONObject schema, @NotNull String fieldKey)
            throws JSONException {
        String fieldType = null;
        String customType = schema.getString("custom");
        // The custom type is recorded before classification, so even an unsupported type ends up
        // in customTypeMap.
        customTypeMap.put(fieldKey, customType);
        if (JIRA_SELECT_TYPES.contains(customType)) {
            fieldType = "option";
        } else {
            // Custom types not listed here leave the type null, which makes the field unsupported.
            switch (customType) {
                case "com.atlassian.jira.plugin.system.customfieldtypes:textfield":
                case "com.atlassian.jira.plugin.system.customfieldtypes:labels":
                case "com.pyxis.greenhopper.jira:gh-epic-color":
                case "com.pyxis.greenhopper.jira:gh-epic-label":
                case "com.pyxis.greenhopper.jira:gh-sprint":
                    fieldType = "string";
                    break;
                case "com.atlassian.jira.plugin.system.customfieldtypes:textarea":
                    fieldType = "text";
                    break;
            }
        }
        return fieldType;
    }

    @Nullable
    private String loadCustomNumberField(@NotNull JSONObject schema, @NotNull String fieldKey)
            throws JSONException {
        String fieldType = null;
        String customType = schema.getString("custom");
        customTypeMap.put(fieldKey, customType);
        switch (customType) {
            case "com.atlassian.jira.plugin.system.customfieldtypes:float":
                fieldType = "float";
                break;
        }
        return fieldType;
    }

    @Nullable
    private String loadCustomAnyField(@NotNull JSONObject schema, @NotNull String fieldKey)
            throws JSONException {
        String fieldType = null;
        String customType = schema.getString("custom");
        customTypeMap.put(fieldKey, customType);
        switch (customType) {
            case "com.pyxis.greenhopper.jira:gh-epic-link":
            case "com.pyxis.greenhopper.jira:gh-lexo-rank":
                fieldType = "string";
                break;
        }
        return fieldType;
    }

    @Nullable
    private String loadCustomProjectField(@NotNull JSONObject schema, @NotNull String fieldKey)
        throws JSONException {
        String fieldType = null;
        String customType = schema.getString("custom");
        customTypeMap.put(fieldKey, customType);
        switch (customType) {
            case "com.atlassian.jira.plugin.system.customfieldtypes:project":
                fieldType = "string";
                break;
        }
        return fieldType;
    }

    /**
     * A later definition with the same key replaces the earlier one.
     */
    private void addFieldDefinition(String key, String label, String type, boolean readOnly, boolean multi) {
        FieldDefinition newFieldDefinition =
                new FieldDefinition(key, label, type, readOnly, multi);
        definedFields.put(newFieldDefinition.getKey(), newFieldDefinition);
    }

    /**
     * Definitions are writable, single-valued durations.
     */
    private void addTimeTrackingField(@NotNull String mappedKey, @NotNull String label) {
        keyToFieldMap.put(mappedKey, "timetracking");
        addFieldDefinition(mappedKey, label, "jira:duration", false, false);
    }

    /**
     * The key is mapped to the field's label instead of a Jira id; issueToTransferItem needs this
     * non-null mapping so the URL key passes its unknown-field check.
     */
    private void addURLField(@NotNull String mappedKey) {
        keyToFieldMap.put(mappedKey, IProxy.FIELD_ITEM_URL.getLabel());
        definedFields.put(IProxy.FIELD_ITEM_URL.getKey(), IProxy.FIELD_ITEM_URL);
    }

    /**
     * Mapped the same way as the URL field, so the item-id key passes the unknown-field check in
     * issueToTransferItem.
     */
    private void addItemIdField(@NotNull String mappedKey) {
        keyToFieldMap.put(mappedKey, JiraProxy.FIELD_ITEM_ID.getLabel());
        definedFields.put(JiraProxy.FIELD_ITEM_ID.getKey(), JiraProxy.FIELD_ITEM_ID);
    }

    @Override
    @NotNull
    public String getOptionValueKey(@NotNull String key) {
        String jiraFieldId = customTypeMap.get(key);
        return (JIRA_SELECT_TYPES.contains(jiraFieldId)) ? "value" : "name";
    }

    @Override
    @Nullable
    public FieldDefinition getDefinedFieldDefinition(@NotNull String key) {
        return definedFields.get(key);
    }

    @Override
    public boolean isCustomOption(@NotNull String jiraId) {
        return JIRA_SELECT_TYPES.contains(customTypeMap.get(jiraId));
    }

    /**
     * Delegates to the converter, which decides which current values are needed before an update
     * is built.
     */
    public Collection<String> requiredOldValues(TransferItem transferItem) {
        return itemToIssue.requiredOldValues(transferItem);
    }

    @Override
    public boolean isJiraSprintField(@NotNull String jiraId) {
        return JIRA_SPRINT_CUSTOM_TYPE.equals(customTypeMap.get(jiraId));
    }

    @Override
    public boolean isJiraProjectField(@NotNull String jiraId) {
        return JIRA_PROJECT_CUSTOM_TYPE.equals(customTypeMap.get(jiraId));
    }

}
