/*
 * Turns HP ALM entities into TransferItems and HP field metadata into FieldDefinitions. A static
 * two-way map per entity type renames a few HP field names (attachment to attachments, and type-id
 * or subtype-id to type); any other name passes through unchanged. convert builds the item from
 * the entity id, adds the hierarchy if it was requested, and copies each requested field according
 * to its category in the fields map. It then gives every requested key that is still missing an
 * empty list or null. The instance holds only the root id, whose children become top-level items.
 */
package com.cydevia.synchronizer.proxy.hpalm;

import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.proxy.hpalm.connector.EntityType;
import com.cydevia.synchronizer.proxy.hpalm.model.Entity;
import com.cydevia.synchronizer.proxy.hpalm.model.Field;
import com.cydevia.synchronizer.proxy.hpalm.translators.RichTextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class EntityToTransferItemConverter {
	/**
	 * Per entity type, HP field name to transfer item key; mappedKeysReverse holds the same pairs
	 * inverted.
	 */
	private static final Map<EntityType, Map<String, String>> mappedKeys = new HashMap<EntityType, Map<String, String>>();
	private static final Map<EntityType, Map<String, String>> mappedKeysReverse = new HashMap<EntityType, Map<String, String>>();
	static {
		mappedKeys.put(EntityType.DEFECT, new HashMap<String, String>());
		mappedKeys.put(EntityType.REQUIREMENT, new HashMap<String, String>());
		mappedKeys.put(EntityType.TEST, new HashMap<String, String>());

		mappedKeysReverse.put(EntityType.DEFECT, new HashMap<String, String>());
		mappedKeysReverse.put(EntityType.REQUIREMENT, new HashMap<String, String>());
		mappedKeysReverse.put(EntityType.TEST, new HashMap<String, String>());


		// Only DEFECT, REQUIREMENT and TEST get maps, so the lookups below dereference null for
		// any other entity type.
		addMappedKey(EntityType.DEFECT, "attachment", "attachments");

		addMappedKey(EntityType.REQUIREMENT, "attachment", "attachments");
		addMappedKey(EntityType.REQUIREMENT, "type-id", "type");

		addMappedKey(EntityType.TEST, "attachment", "attachments");
		addMappedKey(EntityType.TEST, "subtype-id", "type");
	}

	/**
	 * Writes both directions so getHpKey inverts getTransferItemKey; mapping two HP names to one
	 * key would leave only the last in the reverse map.
	 */
	private static void addMappedKey(EntityType entityType, String hpKey, String mappedKey) {
		mappedKeys.get(entityType).put(hpKey, mappedKey);
		mappedKeysReverse.get(entityType).put(mappedKey, hpKey);
	}

	/**
	 * For example, TEST "subtype-id" gives "type", while "name" has no entry and is returned as
	 * "name".
	 */
	public static String getTransferItemKey(EntityType entityType, String hpKey) {
		String mapped = mappedKeys.get(entityType).get(hpKey);

		return mapped == null ? hpKey : mapped;
	}

	public static String getHpKey(EntityType entityType, String transferItemKey) {
		String hpKey = mappedKeysReverse.get(entityType).get(transferItemKey);

		return hpKey == null ? transferItemKey : hpKey;
	}

	private final int rootId;

	public EntityToTransferItemConverter(int rootId) {
		this.rootId = rootId;
	}

	/**
	 * requestedFields and the fields map use transfer item keys, not HP names. fields must hold
	 * collections under "MultiOption", "Date", "DateTime" and "Memo", because they are read
	 * without null checks. The order matters: the empty-field fill runs after the field copy, and
	 * the defect type runs last.
	 */
	public TransferItem convert(@NotNull Entity entity, @NotNull EntityType entityType,
			@NotNull Collection<String> requestedFields, @NotNull Map<String, Collection<String>> fields) {
		TransferItem item = new TransferItem(entityType.createTransferItemId(entity.getValue("id")));

		if (requestedFields.contains("hierarchy")) {
			loadHierarchy(entity, entityType, item);
		}

		for (Entity.Fields.Field field : entity.getFields().getField()) {
			convertField(entityType, requestedFields, fields, item, field);
		}

		initializeEmptyFields(item, requestedFields, fields);

		/*
		 * Defects get their type set to the entity type name.
		 */
		if (entityType.equals(EntityType.DEFECT) && requestedFields.contains("type")) {
			// Overwrites whatever convertField or initializeEmptyFields put under "type".
			item.put("type", EntityType.DEFECT.getName());
		}

		return item;
	}

	/**
	 * Every requested key ends up present; keys whose value is null, or that were never set, get
	 * an empty list if multi-option and null otherwise.
	 */
	private void initializeEmptyFields(TransferItem item, Collection<String> requestedFields,
			Map<String, Collection<String>> fields) {
		for (String requestedField : requestedFields) {
			Object value = item.getValue(requestedField);
			if (value == null) {
				if (fields.get("MultiOption").contains(requestedField)) {
					item.put(requestedField, Collections.emptyList());
				} else {
					item.put(requestedField, null);
				}
			}
		}
	}

	/**
	 * Scans the fields until both order-id and parent-id have values. If either is absent or
	 * empty, no hierarchy is stored, and initializeEmptyFields later sets it to null. A
	 * non-numeric value makes Integer.valueOf throw NumberFormatException. Example: parent-id
	 * equal to rootId with order-id 1 gives Hierarchy(null, 0); parent-id 42 with order-id 3 gives
	 * Hierarchy(createTransferItemId(42), 2).
	 */
	private void loadHierarchy(Entity entity, EntityType entityType, TransferItem item) {
		Integer parentId = null;
		Integer orderId = null;

		for (Entity.Fields.Field field : entity.getFields().getField()) {
			List<Entity.Fields.Field.Value> value = field.getValue();

			if (field.getName().equals("order-id") && !value.isEmpty()) {
				orderId = Integer.valueOf(value.iterator().next().getValue());
			} else if (field.getName().equals("parent-id") && !value.isEmpty()) {
				parentId = Integer.valueOf(value.iterator().next().getValue());
			}

			if (orderId != null && parentId != null) {
				String hierarchyParent;
				if (rootId == parentId.intValue()) {
					/*
					 * Children of the root item are top-level items
					 */
					hierarchyParent = null;
				} else {
					hierarchyParent = entityType.createTransferItemId(parentId);
				}
				/*
				 * order-id starts with 1 instead of 0.
				 */
				item.put("hierarchy", new Hierarchy(hierarchyParent, orderId - 1));
				break;
			}
		}
	}

	private void convertField(EntityType entityType, Collection<String> requested,
			Map<String, Collection<String>> fields, TransferItem item, Entity.Fields.Field field) {
		// The key is mapped before the requested check, so requested must contain transfer item
		// names such as "attachments".
		String key = getTransferItemKey(entityType, field.getName());
		if (!requested.contains(key)) {
			return;
		}

		// Fields with no values are left unset so that initializeEmptyFields supplies the default.
		if (field.getValue().isEmpty()) {
			return;
		}

		// Multi-option values accumulate across the loop; in every other category each value
		// overwrites the previous one, so the last value wins.
		for (Entity.Fields.Field.Value value : field.getValue()) {
			if (fields.get("MultiOption").contains(key)) {
				addMultiOptionField(item, key, value);
			} else if (fields.get("Date").contains(key)) {
				String format = "yyyy-MM-dd";

				addDateField(item, key, value, format);
			} else if (fields.get("DateTime").contains(key)) {
				String format = "yyyy-MM-dd HH:mm:ss";

				addDateField(item, key, value, format);
			} else if (fields.get("Memo").contains(key)) {
				// An empty string is stored as null instead of being passed through the rich text
				// alignment.
				if (value.getValue().isEmpty()) {
					item.put(key, null);
				} else {
					item.put(key, RichTextUtils.alignToHPMemoHTML(value.getValue()));
				}
			} else {
				if (value.getValue().isEmpty()) {
					item.put(key, null);
				} else {
					item.put(key, value.getValue());
				}
			}
		}
	}


	/**
	 * Maps HP type names to this program's type strings. The definition is built from mappedKey,
	 * the label and the derived flags. A field is read-only when it is not editable or has an
	 * unknown type, unless it maps to attachments. Version-control date and time fields are always
	 * read-only, and so is the TEST type field. Example: TEST subtype-id of type String becomes
	 * "option" under key "type" and is read-only.
	 */
	public  FieldDefinition convertField2Definition(Field field, EntityType entityType) {
		String key = field.getName();

		String mappedKey = EntityToTransferItemConverter.getTransferItemKey(entityType, key);
		String label = field.getLabel();

		String type = field.getType();

		if (type.equals("String")) {
			if (key.equals("attachment")) {
				type = "attachment";
				key = "attachments";   // because hp calls it attachment and we call it attachments
				// Has to run before supportsMultivalue is read below, or attachments would keep
				// HP's multivalue flag.
				field.setSupportsMultivalue(true); // because attachments are always multi value
			} else if (key.equals("subtype-id")) {
				type = "option";
			} else {
				type = "string";
			}
		} else if (type.equals("LookupList") || type.equals("Reference")) {
			type = "option";
		} else if (type.equals("UsersList")) {
			type = "user";
		} else if (type.equals("Date")) {
			type = "date";
		} else if (type.equals("DateTime")) {
			type = "date-time";
		} else if (type.equals("Memo")) {
			type = "hpalm:memo";
		} else {
			type = "unknown";
			if (key.equals("steps")) {
				label = "Step Count"; // because hp calls it steps but we know it as step count
			}
		}

		boolean readOnly = (!field.isEditable() || type.equals("unknown")) && !mappedKey.equals("attachments");
		boolean multiValued = field.supportsMultivalue();

		if (mappedKey.equals("vc-checkin-time") ||mappedKey.equals("vc-time") || mappedKey.equals("vc-checkin-date") || mappedKey.equals("vc-date")) {
			readOnly = true;
		}

		if (entityType.equals(EntityType.TEST) && mappedKey.equals("type")) {
			readOnly = true;
		}

		return new FieldDefinition(mappedKey, label, type, readOnly, multiValued);
	}



	/**
	 * Builds a new SimpleDateFormat on each call. Text that does not parse, including an empty
	 * string, becomes a SynchronizationException, which stops the whole conversion.
	 */
	private void addDateField(TransferItem item, String key, Entity.Fields.Field.Value value,
			String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		String dateString = value.getValue();
		Date date = null;
		try {
			date = dateFormat.parse(dateString);
		} catch (ParseException e) {
			throw new SynchronizationException("Failed to parse date field.", e);
		}
		item.put(key, date);
	}

	/**
	 * An empty value replaces any values collected so far with an empty list. Otherwise values are
	 * copied into a new ArrayList, because the Arrays.asList result cannot grow. For example, "a"
	 * then "b" gives ["a"] and then ["a", "b"].
	 */
	private void addMultiOptionField(TransferItem item, String key, Entity.Fields.Field.Value value) {
		if (value.getValue().isEmpty()) {
			item.put(key, Collections.emptyList());
		} else {
			if (item.getValue(key) != null) {
				Collection<String> oldValues = (Collection<String>) item.getValue(key);
				Collection<String> newValues = new ArrayList<String>();
				newValues.addAll(oldValues);
				newValues.add(value.getValue());
				item.put(key, newValues);
			} else {
				item.put(key, Arrays.asList(value.getValue()));
			}
		}
	}


}
