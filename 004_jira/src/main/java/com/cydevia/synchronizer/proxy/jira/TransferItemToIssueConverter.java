/*
 * Turns the values of a TransferItem into a Jira UpdateIssue made of Set, Add and Remove
 * operations, recording unknown or unsupported fields in conversionErrors so the other fields
 * still convert. convertForUpdate removes the two time-tracking estimate keys from a copy of the
 * include set, then handles cascading selects, which also remove their _root and _child keys from
 * that copy, then the remaining regular values, and finally one combined timetracking Set. Field
 * ids, definitions and option kinds come from IMetadataHelper. requiredOldValues lists the current
 * values a caller must fetch beforehand; that fetched item comes back as oldItem, so estimates and
 * cascading selects can be sent as complete pairs.
 */
package com.cydevia.synchronizer.proxy.jira;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.Duration;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.proxy.jira.json.Add;
import com.cydevia.synchronizer.proxy.jira.json.CascadingSelect;
import com.cydevia.synchronizer.proxy.jira.json.Option;
import com.cydevia.synchronizer.proxy.jira.json.Remove;
import com.cydevia.synchronizer.proxy.jira.json.Set;
import com.cydevia.synchronizer.proxy.jira.json.UpdateIssue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransferItemToIssueConverter {

    private final IMetadataHelper metadataHelper;

    public TransferItemToIssueConverter(@NotNull IMetadataHelper metadataHelper) {
        this.metadataHelper = metadataHelper;
    }

    public @NotNull UpdateIssue convertForUpdate(@NotNull TransferItem transferItem, @Nullable TransferItem oldItem, @NotNull Collection<String> includeKeys,
                                                 @NotNull Map<String, String> conversionErrors) {

        UpdateIssue issue = new UpdateIssue();

        // The copy is mutated here and in processCascadingSelects, so the caller's includeKeys
        // stay unchanged.
        Collection<String> withoutTimeTracking = new ArrayList<>(includeKeys);
        // The non-short-circuit | makes sure both removes run; for example {summary,
        // timetracking.originalEstimate, timetracking.remainingEstimate} leaves {summary} with
        // includeTimeTracking true.
        boolean includeTimeTracking = withoutTimeTracking.remove("timetracking.originalEstimate")
                | withoutTimeTracking.remove("timetracking.remainingEstimate");
        // Must run before processRegularValues because it removes the _root and _child keys, which
        // would otherwise also be processed one by one as regular fields.
        processCascadingSelects(transferItem, oldItem, withoutTimeTracking, issue, conversionErrors);
        processRegularValues(transferItem, issue, withoutTimeTracking, conversionErrors);
        if (includeTimeTracking) {
            addTimeTrackingValues(transferItem, issue, oldItem);
        }

        return issue;
    }

    private void processRegularValues(@NotNull TransferItem transferItem, @NotNull UpdateIssue issue,
                                      @NotNull Collection<String> withoutTimeTracking, @NotNull Map<String, String> conversionErrors) {
        // Only keys that both carry a value in the item and remain in the include set are
        // converted; included keys with no entry in the item produce no operation.
        for (Map.Entry<String, Object> entry : transferItem.getValues().entrySet()) {
            String key = entry.getKey();
            if (!withoutTimeTracking.contains(key)) continue;

            String mappedKey = metadataHelper.getJiraFieldId(key);
            // An unmapped key or a key without a definition is reported under its own key and
            // skipped, and the loop carries on with the next field.
            if (mappedKey == null) {
                conversionErrors.put(key, "Unknown field.");
                continue;
            }

            FieldDefinition fieldDefinition = metadataHelper.getDefinedFieldDefinition(key);
            if (fieldDefinition == null) {
                conversionErrors.put(key, "Definiton of field not found.");
                continue;
            }

            prosessField(key, entry.getValue(), mappedKey, issue, fieldDefinition, conversionErrors);
        }
    }

    private void processCascadingSelects(@NotNull TransferItem transferItem, @Nullable TransferItem oldItem, @NotNull Collection<String> includeKeys, @NotNull UpdateIssue issue, @NotNull Map<String, String> conversionErrors) {
        // process cascading select - must be special cased because both root and child value must be set at the same time
        Collection<String> cascadingSelectFields = loadCascadingSelectFields(includeKeys);
        // Each entry is a Jira field id, and its two halves are stored in the item as id_root and
        // id_child.
        for (String key : cascadingSelectFields) {
            String rootKey = key + "_root";
            Object value = transferItem.getValue(rootKey);
            includeKeys.remove(rootKey);
            // A half that is missing or null in the new item falls back to the old item, so
            // changing only the child still sends the current root alongside it.
            if (value == null && oldItem != null) {
                value = oldItem.getValue(rootKey);
            }
            // True only when the item explicitly carries the root key and no value was found,
            // either there or in the old item.
            boolean clearRootValue = transferItem.getValues().containsKey(rootKey) && value == null;
            String childKey = key + "_child";
            Object childValue = transferItem.getValue(childKey);
            includeKeys.remove(childKey);
            if (childValue == null && oldItem != null) {
                childValue = oldItem.getValue(childKey);
            }
            // A child without a root cannot be sent; the error goes on the root key when the root
            // was being cleared, otherwise on the child key, and the field gets no operation.
            if (value == null && childValue != null) {
                if (clearRootValue) {
                    conversionErrors.put(rootKey, "Can't clear root value without clearing child value.");
                } else {
                    conversionErrors.put(childKey, "Can't set child value without root value.");
                }
                continue;
            }
            CascadingSelect cascadingSelect = new CascadingSelect(value, childValue);
            Set operation;
            // When getValue returns null the field is cleared with Set(null); otherwise the whole
            // root and child select is sent.
            if (cascadingSelect.getValue() == null) {
                operation = new Set(null);
            } else {
                operation = new Set(cascadingSelect);
            }
            issue.addOperation(key, operation);
        }
    }

    /**
     * Collects the Jira field ids of all keys the metadata reports as cascading selects; the
     * HashSet collapses duplicate ids.
     */
    private @NotNull Collection<String> loadCascadingSelectFields(@NotNull Collection<String> keys) {
        Collection<String> cascadingSelectFields = new HashSet<>();
        for (String key : keys) {
            IMetadataHelper.CascadingSelectType cascadingSelectType = metadataHelper.getCascadingSelectType(key);
            if (cascadingSelectType != null) {
                cascadingSelectFields.add(ObjectUtils.notNull(metadataHelper.getJiraFieldId(key)));
            }
        }
        return cascadingSelectFields;
    }

    private void prosessField(@NotNull String key, @Nullable Object value, @NotNull String mappedKey, @NotNull UpdateIssue issue, @NotNull FieldDefinition fieldDefinition, @NotNull Map<String, String> conversionErrors) {
        // The issue type is written straight into the fields map rather than as an operation, and
        // a null value leaves it untouched.
        if (mappedKey.equals("issuetype")) {
            // the issue type is set directly in the fields, and only when a value is given
            if (value != null) {
                issue.getFields().put(mappedKey, Option.withValue(value, false));
            }
        } else if (fieldDefinition.isMultiValued()) {
            processMultiValued(key, value, issue, fieldDefinition, conversionErrors);
        } else {
            processSingleValued(key, value, issue, fieldDefinition, conversionErrors);
        }
    }

    private void processSingleValued(@NotNull String key, @Nullable Object value, @NotNull UpdateIssue issue, @NotNull FieldDefinition fieldDefinition, @NotNull Map<String, String> conversionErrors) {
        String fieldType = fieldDefinition.getType();
        if (fieldType.equals("option")) {
            processOption(key, value, issue);
        } else if (fieldType.equals("user")) {
            processUser(key, value, issue);
        } else if (fieldType.equals("string") || fieldType.equals("text")) {
            // Sprint values arrive as text and are sent as a Long, so "42" becomes 42L; unparsable
            // text throws instead of being added to conversionErrors, which aborts the whole
            // conversion.
            if (metadataHelper.isJiraSprintField(fieldDefinition.getKey())) {
                try {
                    value = value != null ? Long.parseLong((String) value) : null;
                } catch (NumberFormatException ex) {
                    throw new RuntimeException("Unable to parse id value to Integer", ex);
                }
            } else if (metadataHelper.isJiraProjectField(fieldDefinition.getKey())) {
                processProject(key, value, issue);
                return;
            }
            // A null string or text value is sent as an empty string, which clears the field.
            issue.addOperation(key, new Set(value == null ? "" : value));
        } else if (fieldType.equals("jira:rich-text")) {
            JiraRichText text = (JiraRichText) value;
            issue.addOperation(key, new Set(text == null ? "" : text.getSource()));
        } else if (fieldType.equals("date") || fieldType.equals("date-time")) {
            // A new formatter is built on each call, since SimpleDateFormat is not thread-safe;
            // date-time output includes milliseconds and a numeric zone offset.
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern(fieldType.equals("date") ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.SSSZ");// pattern for ISO 8601
            // A null date is sent as Set(null), which clears the field, unlike strings, which are
            // cleared with an empty string.
            issue.addOperation(key, new Set(value == null ? null : sdf.format(value)));
        } else if (fieldType.equals("jira:duration") && key.startsWith("timetracking.")) {
            // do not process this - it is handled higher up
        } else if (fieldType.equals("float")) {
            issue.addOperation(key, new Set(value));
        } else {
            conversionErrors.put(key, String.format("Unsupported type '%s'.", fieldType));
        }
    }

    private void processUser(@NotNull String key, @Nullable Object value, @NotNull UpdateIssue issue) {
        issue.addOperation(key, new Set(Option.withValue(value, false)));
    }

    private void processOption(@NotNull String key, @Nullable Object value, @NotNull UpdateIssue issue) {
        // The metadata decides per key whether the option is wrapped as a custom-field option.
        issue.addOperation(key, new Set(Option.withValue(value, metadataHelper.isCustomOption(key))));
    }

    private void processProject(@NotNull String key, @Nullable Object value, @NotNull UpdateIssue issue) {
        issue.addOperation(key, new Set(Option.withKey(value, false)));
    }

    private void processMultiValued(@NotNull String key, @Nullable Object value, @NotNull UpdateIssue issue, @NotNull FieldDefinition fieldDefinition, @NotNull Map<String, String> conversionErrors) {
        // handle multi-value updates
        String type = fieldDefinition.getType();

        // Multi-valued fields accept only a CollectionUpdate; null also fails this test, so it is
        // reported as invalid data.
        if (!(value instanceof CollectionUpdate)) {
            conversionErrors.put(key, "Attempted to update multi-value field with invalid data: " + value);
            return;
        }
        // Option and user values are wrapped with Option.withValue, while string values are sent
        // as they are.
        if ("option".equals(type) || "user".equals(type)) {
            processCollectionUpdate(issue, key, true, (CollectionUpdate<?>) value);
        } else if ("string".equals(type)) {
            processCollectionUpdate(issue, key, false, (CollectionUpdate<?>) value);
        } else {
            conversionErrors.put(key, String.format("Unsupported multi-value type '%s'.", type));
        }
    }

    private void processCollectionUpdate(@NotNull UpdateIssue issue, @NotNull String key, boolean isOptionValue, @NotNull CollectionUpdate<?> collectionUpdate) {
        // Each added value becomes its own Add operation and each removed value its own Remove,
        // all on the same key, with the additions queued first.
        for (Object addedValue : collectionUpdate.getAdded()) {
            if (isOptionValue) {
                issue.addOperation(key, new Add(Option.withValue(addedValue, metadataHelper.isCustomOption(key))));
            } else {
                issue.addOperation(key, new Add(addedValue));
            }
        }
        for (Object removeValue : collectionUpdate.getRemoved()) {
            if (isOptionValue) {
                issue.addOperation(key, new Remove(Option.withValue(removeValue, metadataHelper.isCustomOption(key))));
            } else {
                issue.addOperation(key, new Remove(removeValue));
            }
        }
    }

    /**
     * Runs only when the item carries at least one estimate; the other estimate is taken from
     * targetItem, so Jira always receives both in one timetracking Set.
     */
    public void addTimeTrackingValues(TransferItem transferItem, UpdateIssue issue, TransferItem targetItem) {
        if (transferItem.getValues().containsKey("timetracking.originalEstimate") ||
                transferItem.getValues().containsKey("timetracking.remainingEstimate")) {
            Map<String, String> timetracking = new HashMap<>();
            setTimeTrackingField("originalEstimate", transferItem, targetItem, timetracking);
            setTimeTrackingField("remainingEstimate", transferItem, targetItem, timetracking);
            issue.addOperation("timetracking", new Set(timetracking));
        }
    }

    private void setTimeTrackingField(String timetrackingKey, TransferItem transferItem,
                                      TransferItem targetItem, Map<String, String> timetracking) {
        String transferItemKey = "timetracking." + timetrackingKey;
        if (transferItem.getValues().containsKey(transferItemKey)) {
            setTimeTrackingField(transferItemKey, timetrackingKey, transferItem, timetracking);
        } else if (targetItem != null) {
            setTimeTrackingField(transferItemKey, timetrackingKey, targetItem, timetracking);
        }
    }

    private void setTimeTrackingField(String transferItemKey, String timetrackingKey,
                                      TransferItem transferItem, Map<String, String> timetracking) {
        Duration duration = (Duration) transferItem.getValue(transferItemKey);
        if (duration == null) {
            // A missing or null duration is sent as an empty string, clearing that estimate in
            // Jira.
            timetracking.put(timetrackingKey, "");
        } else {
            timetracking.put(timetrackingKey, String.valueOf(duration.getAbsoluteDuration()));
        }
    }

    /**
     * Lists the current-issue fields that must be fetched before an update, so that
     * convertForUpdate can complete estimate pairs and cascading selects from them.
     */
    public Collection<String> requiredOldValues(TransferItem transferItem) {
        Collection<String> requiredAdditionalFields = new ArrayList<>(3);
        // Requesting the estimate that is absent from the item is what lets addTimeTrackingValues
        // fill it from the old item.
        if (transferItem.getValues().containsKey("timetracking.originalEstimate")
                && !transferItem.getValues().containsKey("timetracking.remainingEstimate")) {
            // we need to get the remaining estimate in order to update the original estimate
            requiredAdditionalFields.add("timetracking.remainingEstimate");
        }
        if (!transferItem.getValues().containsKey("timetracking.originalEstimate")
                && transferItem.getValues().containsKey("timetracking.remainingEstimate")) {
            // we need to get the original estimate in order to update the remaining estimate
            requiredAdditionalFields.add("timetracking.originalEstimate");
        }
        if (transferItem.getValues().containsKey("timetracking.timeSpent")) {
            requiredAdditionalFields.add("timetracking.timeSpent");
        }
        // For each cascading select touched by the item, only the halves the item does not carry
        // itself are requested.
        Collection<String> cascadingSelectFields = loadCascadingSelectFields(transferItem.getValues().keySet());
        for (String fieldId : cascadingSelectFields) {
            addRequired(fieldId + "_child", transferItem, requiredAdditionalFields);
            addRequired(fieldId + "_root", transferItem, requiredAdditionalFields);
        }
        return requiredAdditionalFields;
    }

    /**
     * Adds the key only when the item has no entry for it, so values already in the item are not
     * fetched again.
     */
    private void addRequired(@NotNull String requiredKey, @NotNull TransferItem transferItem, @NotNull Collection<String> requiredAdditionalField) {
        if (!transferItem.getValues().containsKey(requiredKey)) {
            requiredAdditionalField.add(requiredKey);
        }
    }
}
