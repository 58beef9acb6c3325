/*
 * Adapts one entity type of a remote test-management server (defects, tests or requirements, as
 * set in the configuration) to the synchronizer's transfer-item model, reading and writing through
 * an HpAlmConnector. The constructor resolves the configured parent and then loads field
 * definitions. That load fills the per-category field-name lists, which the converter uses when
 * reading and updateItem uses when writing, so it must run before any item is converted. Reads go
 * through the connector, then the converter, then loadAdditionalContent, which adds attachments,
 * relations, test steps and the item URL. Writes go through update, which sends each item to
 * createItem or updateItem, checks parents with a HierarchyHandler and afterwards applies its
 * position fixes.
 */
package com.cydevia.synchronizer.proxy.hpalm;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.Attachment;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.CreateResult;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.hpalm.connector.EntityHandler;
import com.cydevia.synchronizer.proxy.hpalm.connector.EntityType;
import com.cydevia.synchronizer.proxy.hpalm.connector.HpAlmConnector;
import com.cydevia.synchronizer.proxy.hpalm.model.Entity;
import com.cydevia.synchronizer.proxy.hpalm.model.Field;
import com.cydevia.synchronizer.proxy.hpalm.model.Fields;
import com.cydevia.synchronizer.proxy.hpalm.model.TreeFilter;
import com.cydevia.synchronizer.spi.AbstractProxy;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HpAlmProxy extends AbstractProxy {

	static final int ROOT_ID = 0;

	public static final String PARENT_ID = "parent-id";

	public static final String ORDER_ID = "order-id";

	public static final String TYPE_MEMO = "hpalm:memo";
	public static final String HP_TYPE_TESTSTEPS = "hpalm:testSteps";

	/**
	 * Relation roles chosen by getRelationRole from the pair of this proxy's entity type and the
	 * target's type; addRelations compares against the same literal strings, so a changed value
	 * here must also change there.
	 */
	private static final String DEFECT_TO_DEFECT_ROLE = "defect_relates_to";
	private static final String DEFECT_TO_TEST_ROLE = "triggered_by";
	private static final String TEST_TO_REQ_ROLE = "verifies";
	private static final String DEFECT_TO_REQ_ROLE = "implements";
	private static final String REQ_TO_REQ_ROLE = "requirement_relates_to";

	final HpAlmConnector connector;

	private final EntityToTransferItemConverter converter;
	/**
	 * The field-key lists below are filled by getDefinedFields and cleared at the start of each
	 * call; fieldCollections maps category names to these same list objects and is handed to the
	 * converter on every conversion.
	 */
	private final Collection<String> dateFields = new LinkedList<String>();
	private final Collection<String> dateTimeFields = new LinkedList<String>();
	private final EntityType entityType;
	private final Map<String, Collection<String>> fieldCollections = new HashMap<String, Collection<String>>();
	/**
	 * Holds the configured filter wrapped in braces, or null when none is configured; passed
	 * unchanged to the connector's entity queries.
	 */
	private String filter;
	private final Collection<String> memoFields = new LinkedList<String>();

	private final Collection<String> multiOptionFields = new LinkedList<String>();
	private final Collection<String> optionFields = new LinkedList<String>();
	/**
	 * Internal id of the configured parent; 0 means no parent is configured, and several methods
	 * test for 0 to skip parent handling.
	 */
	private final Integer convertedParentId;
	/**
	 * Stays empty unless a parent id is configured.
	 */
	private String parentId = "";
	/**
	 * Keys the server reports as read-only; updateItem rejects writes to them.
	 */
	private final Collection<String> readOnlyFields = new ArrayList<String>();
	private final Collection<String> stringFields = new LinkedList<String>();
	private final Collection<String> unknownTypeFields = new LinkedList<String>();
	private final Collection<String> userFields = new LinkedList<String>();

	private final ILogger log;

	@NotNull
	private final HpAlmProxyConfiguration configuration;

	private final HpAlmConnection connection;

	/**
	 * Steps run in a fixed order: the connector is built first because the parent lookup needs it,
	 * the converter needs the resolved parent id, and getDefinedFields needs both. Any
	 * RuntimeException is logged and rethrown, so construction either completes or fails.
	 */
	public HpAlmProxy(HpAlmProxyConfiguration hpAlmProxyConfiguration, String partnerSystemId, ILogger log) {
		this.log = log;
		this.configuration = hpAlmProxyConfiguration;
		this.connection = configuration.getConnection();
		this.log.debug("Initializing HP ALM Proxy.");
		this.log.debug(hpAlmProxyConfiguration.getServer());
		try {
			this.entityType = hpAlmProxyConfiguration.getEntityType();
			if (hpAlmProxyConfiguration.getFilter() != null) {
				// A configured filter x is stored as "{x}".
				this.filter = new StringBuilder().append("{").append(hpAlmProxyConfiguration.getFilter()).append("}").toString();
			} else {
				this.filter = null;
			}

			String domain = hpAlmProxyConfiguration.getDomain();
			String project = hpAlmProxyConfiguration.getProject();

			this.connector = new HpAlmConnector(this.connection, domain, project, this.entityType, this.log);

			if (hpAlmProxyConfiguration.getParentId() == null) {
				// With no configured parent, tests go into the first test folder reported by the
				// connector, and all other types use 0.
				if ((this.entityType == EntityType.TEST) && (hpAlmProxyConfiguration.getParentId() == null)) {
					try {
						this.convertedParentId = this.connector.loadFirstTestFolder();
						this.log.info(new StringBuilder("Assigning test case to first test folder (").append(this.convertedParentId).append(").").toString());
					} catch (ClientHandlerException e) {
						throw new SynchronizationException("Unexpected error loading first test folder.", e);
					}
				} else {
					this.convertedParentId = Integer.valueOf(0);
				}
				this.converter = new EntityToTransferItemConverter(this.convertedParentId);
			} else {
				this.parentId = hpAlmProxyConfiguration.getParentId();
				try {
					// A configured value of "12" gives 12; a value such as "abc" raises a
					// SynchronizationException.
					this.convertedParentId = Integer.valueOf(Integer.parseInt(this.parentId));
				} catch (NumberFormatException e) {
					throw new SynchronizationException("Parent ID must be a Number");
				}
				this.converter = new EntityToTransferItemConverter(this.convertedParentId);

				EntityType parentType = this.entityType.getParentType();
				// The parent id is only rejected when the connector finds it invalid and the
				// entity type has a parent type; types without one accept any number.
				if ((!this.connector.isValidParentId(this.convertedParentId)) && (parentType != null)) {
					throw new SynchronizationException(
					        Localization.getString("synchronizer.hpalm.unknownParentId", new String[] { parentType.getName(), String.valueOf(this.convertedParentId), project }));
				}
			}

			try {
				// Fills the field lists now, so the converter has its categories before the first
				// item is read.
				getDefinedFields(null);
			} catch (UniformInterfaceException e) {
				throw new SynchronizationException("Unexpected error loading defined fields.", e);
			}
		} catch (RuntimeException e) {
			this.log.error("Failed to initialize HP ALM Proxy", e);
			throw e;
		}
	}

	/**
	 * Returns one result per id, in input order. Ids are expected as a prefix and a number joined
	 * by a hyphen, and only the second part is sent; "X-42" deletes 42. A null id is sent as an
	 * empty string.
	 */
	@NotNull
	public List<UpdateResult> delete(@NotNull List<String> ids) {
		List<UpdateResult> results = new ArrayList<UpdateResult>();
		for (String id : ids) {
			String idToDelete = "";
			if (id != null) {
				idToDelete = id.split("-")[1];
			}
			String error = this.connector.removeEntity(idToDelete);
			UpdateResult result = (error == null) ? UpdateResult.success() : new UpdateResult(error);
			results.add(result);
		}
		return results;
	}

	/**
	 * Rebuilds every field list from the server on each call. It returns the converted definitions
	 * plus some added entries, and the typeId argument is not consulted. If the connector returns
	 * null for fields, only the item-URL definition is returned and all lists stay empty.
	 */
	public Collection<FieldDefinition> getDefinedFields(@Nullable String typeId) {
		Collection<FieldDefinition> fieldDefinitions = new ArrayList<FieldDefinition>();

		// Without this clear, each later call would append the same keys to the lists again.
		cleanupFieldCollection();

		Fields fields = this.connector.loadFields();
		if (fields != null) {
			for (Field field : fields.getField()) {
				FieldDefinition definition = this.converter.convertField2Definition(field, this.entityType);
				String definitionType = definition.getType();
				if (definitionType.equals("string")) {
					this.stringFields.add(definition.getKey());
				} else if (definitionType.equals("option")) {
					if (definition.isMultiValued())
						this.multiOptionFields.add(definition.getKey());
					else {
						this.optionFields.add(definition.getKey());
					}
				} else if (definitionType.equals("user")) {
					this.userFields.add(definition.getKey());
				} else if (definitionType.equals("date")) {
					this.dateFields.add(definition.getKey());
				} else if (definitionType.equals("date-time")) {
					this.dateTimeFields.add(definition.getKey());
				} else if (definitionType.equals("hpalm:memo")) {
					this.memoFields.add(definition.getKey());
				} else {
					this.unknownTypeFields.add(definition.getKey());
				}

				fieldDefinitions.add(definition);
				// Read-only fields other than attachments are collected so updateItem can refuse
				// them; attachments are kept writable because updateItem handles them separately
				// through the entity handler.
				if ((!definition.isReadOnly()) || (definition.getKey().equals("attachments")))
					continue;
				this.readOnlyFields.add(definition.getKey());
			}

			this.fieldCollections.put("String", this.stringFields);
			this.fieldCollections.put("Option", this.optionFields);
			this.fieldCollections.put("User", this.userFields);
			this.fieldCollections.put("Date", this.dateFields);
			this.fieldCollections.put("DateTime", this.dateTimeFields);
			this.fieldCollections.put("MultiOption", this.multiOptionFields);
			this.fieldCollections.put("Memo", this.memoFields);
			this.fieldCollections.put("Unknown", this.unknownTypeFields);

			// The Attachment and Relation categories point at fixed single-name lists rather than
			// at server fields.
			this.fieldCollections.put("Attachment", Arrays.asList(new String[] { "attachment" }));
			if (this.entityType.equals(EntityType.DEFECT)) {
				// Defects get an added read-only "type" option field that the server list does not
				// supply.
				fieldDefinitions.add(new FieldDefinition("type", "Type", "option", true, false));
				this.readOnlyFields.add("type");
			}

			this.fieldCollections.put("Relation", Arrays.asList(new String[] { "relations" }));
			// Relations are offered for any type when the connector reports a database connection,
			// and always for defects; design steps are offered only for tests with a database
			// connection.
			if ((this.connector.isDatabaseConnected()) || (this.entityType == EntityType.DEFECT)) {
				fieldDefinitions.add(new FieldDefinition("relations", "Relations", "relation", false, true));
			}
			if ((this.connector.isDatabaseConnected()) && (this.entityType == EntityType.TEST)) {
				fieldDefinitions.add(new FieldDefinition("testSteps", "Design Steps", "hpalm:testSteps", false, false));
			}
		}
		// Appended in every case, even when no server fields were loaded.
		fieldDefinitions.add(FIELD_ITEM_URL);
		return fieldDefinitions;
	}

	@NotNull
	public Collection<Option> getDefinedTypes() {
		// Defects have one fixed type; other entity types ask the connector for their subtypes.
		if (this.entityType.equals(EntityType.DEFECT)) {
			return Collections.singletonList(new Option("defect", "Defect"));
		}
		return this.connector.loadSubtypes();
	}

	@NotNull
	public Collection<TransferItem> getItems(@NotNull Collection<String> ids, @Nullable Collection<String> keys) {
		Collection<TransferItem> result = new ArrayList<TransferItem>();
		List<String> keysAsList = null;
		if (keys != null)
			keysAsList = new ArrayList(keys);
		else {
			keysAsList = new ArrayList();
		}

		HashSet<String> itemsBelowRoot = new HashSet<String>();
		HashSet<String> itemsAboveRoot = new HashSet<String>();
		for (String id : ids) {
			this.log.debug(new StringBuilder("Loading item ").append(id).toString());
			TransferItem loadItem = loadItem(id, keysAsList, itemsBelowRoot, itemsAboveRoot);
			if (loadItem != null) {
				result.add(loadItem);
			}
		}
		return result;
	}

	@NotNull
	public Collection<TransferItem> getScopeItems(@NotNull Collection<String> keys) {
		List<String> copiedKeys = new ArrayList(keys);
		// Parent filtering applies only to requirements with a nonzero configured parent; in every
		// other case the whole filtered set is returned.
		boolean filterForParent = (this.convertedParentId != null) && (this.convertedParentId.intValue() != 0) && (isHierarchySupported());

		// The subtree can only be computed from hierarchy data, so that key is added when the
		// caller did not ask for it, and TreeFilter is told to strip it again.
		boolean temporarilyLoadHierarchy = (!keys.contains("hierarchy")) && (filterForParent);
		if (temporarilyLoadHierarchy) {
			copiedKeys.add("hierarchy");
		}
		Collection<TransferItem> items;
		if (filterForParent) {
			TreeFilter treeFilter = new TreeFilter(loadTransferItems(this.connector.getEntities(this.filter, this.convertedParentId.intValue()), copiedKeys));
			items = treeFilter.collectItemsBelowRoot(temporarilyLoadHierarchy);
		} else {
			items = loadTransferItems(this.connector.getEntities(this.filter), copiedKeys);
		}
		// Measures only the additional-content phase, and the time is logged at debug level.
		MeasureTime measureTime = new MeasureTime();
		for (TransferItem item : items) {
			loadAdditionalContent(item, copiedKeys);
		}
		this.log.debug(new StringBuilder("Loading additional content took: ").append(measureTime).toString());
		return items;
	}

	public boolean isHierarchySupported() {
		return this.entityType.equals(EntityType.REQUIREMENT);
	}

	@NotNull
	public List<UpdateResult> update(@NotNull List<TransferItem> items) {
		// Results keep the input order. Hierarchy validation runs before the write, but its error
		// is added to the result afterwards; only items that pass validation are tracked for
		// position fixes.
		List<UpdateResult> results = new ArrayList();
		HierarchyHandler hierarchyHandler = new HierarchyHandler(this, items, this.convertedParentId, this.log);

		for (TransferItem item : items) {
			String hierarchyValidation = hierarchyHandler.validate(item);

			// createItem and updateItem remove keys from the map they receive, so they are given a
			// copy of the values.
			TransferItem copy = new TransferItem(item.getKey().id, item.getKey().isForeign);
			copy.getValues().putAll(item.getValues());
			UpdateResult result;
			// An item without an id is new and gets created; an item with an id is updated.
			if (item.getId() == null) {
				result = createItem(copy);
			} else {
				result = updateItem(copy);
			}

			results.add(result);
			if (hierarchyValidation != null) {
				result.addError("hierarchy", hierarchyValidation);
			} else {
				hierarchyHandler.trackUpdateResult(copy.getKey(), result);
			}
		}
		// Position fixes run after every item has been written, so newly created parents already
		// have ids; their results are only logged and do not appear in the returned list.
		List<TransferItem> positionUpdates = hierarchyHandler.loadPositionUpdates();
		this.log.debug(new StringBuilder("Fix positions: ").append(positionUpdates).toString());

		for (TransferItem update : positionUpdates) {
			UpdateResult result = updateItem(update);
			this.log.debug(result);
		}

		return results;
	}

	/**
	 * Checks the entity out, strips the keys that are handled separately or refused, writes the
	 * remaining fields in one call, and always checks in or unlocks in finally. A final error
	 * replaces the whole result, so field errors collected in the loop are not returned in that
	 * case.
	 */
	private UpdateResult updateItem(@NotNull TransferItem item) {
		UpdateResult result = UpdateResult.success();
		EntityHandler entityHandler = this.connector.loadEntityHandler(item.getId());
		String error = entityHandler.checkoutOrLog();
		if (error == null) {
			try {
				Map<String, Object> content = item.getValues();

				// An explicit iterator is used so that handled keys can be removed while iterating
				// without a ConcurrentModificationException.
				Iterator<String> it = content.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					Object value = content.get(key);

					// For tests, "type" is refused as well, even though it is not in
					// readOnlyFields.
					if ((this.readOnlyFields.contains(key)) || ((this.entityType.equals(EntityType.TEST)) && (key.equals("type")))) {
						result.addError(key, new StringBuilder(String.valueOf(key)).append(" is a read-only field").toString());
						it.remove();
					} else if ("testSteps".equals(key)) {
						result.addError(key, new StringBuilder(String.valueOf(key)).append(" cannot be written to the Design Steps field. Please use a memo field instead.").toString());
						it.remove();
					} else if (key.equals("relations")) {
						@SuppressWarnings("unchecked")
						CollectionUpdate<Relation> relations = (CollectionUpdate<Relation>) value;
						updateRelations(item.getId(), relations, result);
						it.remove();
					} else if (key.equals("attachments")) {
						@SuppressWarnings("unchecked")
						CollectionUpdate<Attachment> attachments = (CollectionUpdate<Attachment>) value;
						updateAttachments(entityHandler, attachments, result);
						it.remove();
					} else if (key.equals("hierarchy")) {
						// The hierarchy key is dropped only when the item is the configured parent
						// itself; otherwise it stays and is written with the other fields.
						String parentId = this.entityType.createTransferItemId(this.convertedParentId.intValue());
						if (parentId.equals(item.getId()))
							it.remove();
					}
				}
				// If every key was handled or refused, no update call is made.
				if (!item.getValues().isEmpty()) {
					error = entityHandler.update(item, checkMultiOptions(item), entityHandler);
				}
			} finally {
				// Receives the error so far and returns the final one, so a failed check-in is
				// reported even after a successful update.
				error = entityHandler.checkinOrUnlock(error);
			}
			if (error != null) {
				result = new UpdateResult(error);
			}
		} else {
			result = new UpdateResult(error);
		}
		return result;
	}

	/**
	 * Also clears fieldCollections, so conversions see no categories until getDefinedFields
	 * refills it.
	 */
	private void cleanupFieldCollection() {
		this.fieldCollections.clear();
		this.stringFields.clear();
		this.optionFields.clear();
		this.userFields.clear();
		this.dateFields.clear();
		this.dateTimeFields.clear();
		this.multiOptionFields.clear();
		this.unknownTypeFields.clear();
		this.memoFields.clear();
		this.readOnlyFields.clear();
	}

	/**
	 * Attachments and relations are removed from the values before creation, because they need an
	 * existing entity; afterwards only their added parts are applied. The connector returns either
	 * the new internal id or an error message prefixed with "E". For example "57" becomes a
	 * transfer id built from 57, and "Efailed" becomes the error "failed".
	 */
	private CreateResult createItem(TransferItem item) {
		Map<String, Object> values = item.getValues();

		Collection<Attachment> attachments = null;
		@SuppressWarnings("unchecked")
		CollectionUpdate<Attachment> attachmentUpdate = (CollectionUpdate<Attachment>) values.remove("attachments");
		if (attachmentUpdate != null) {
			attachments = attachmentUpdate.getAdded();
		}
		Collection<Relation> relations = null;
		@SuppressWarnings("unchecked")
		CollectionUpdate<Relation> relationUpdate = (CollectionUpdate<Relation>) values.remove("relations");
		if (relationUpdate != null) {
			relations = relationUpdate.getAdded();
		}
		// Requirements always get the configured parent; tests get it only when they carry no
		// parent-id of their own.
		if ((isHierarchySupported()) || ((this.entityType == EntityType.TEST) && (!item.getValues().containsKey(PARENT_ID)))) {
			addConfiguredParent(item);
		}

		this.log.debug(new StringBuilder("Create: ").append(item).toString());
		String createMessage = this.connector.addItem(item);
		// A leading "E" marks an error message instead of the created id.
		if (!createMessage.startsWith("E")) {
			String createdId = this.entityType.createTransferItemId(createMessage);
			CreateResult result = new CreateResult(createdId, null);

			updateAfterCreate(createdId, attachments, relations, result);

			return result;
		}
		return new CreateResult(null, createMessage.substring(1));
	}

	/**
	 * A nonzero configured parent is used as is. Otherwise tests get the fixed folder "1001" and
	 * other types get a null parent-id.
	 */
	private void addConfiguredParent(@NotNull TransferItem item) {
		if (this.convertedParentId.intValue() != 0)
			item.put(PARENT_ID, this.convertedParentId);
		else if (this.entityType.equals(EntityType.TEST))
			item.put(PARENT_ID, "1001");
		else
			item.put(PARENT_ID, null);
	}

	/**
	 * Checks out the new entity only when there is something to add. A checkout or check-in error
	 * is recorded under each of the two keys that had content.
	 */
	private void updateAfterCreate(@NotNull String createdId, @Nullable Collection<Attachment> attachments, @Nullable Collection<Relation> relations, CreateResult result) {
		boolean hasAttachments = (attachments != null) && (!attachments.isEmpty());
		boolean hasRelations = (relations != null) && (!relations.isEmpty());

		if (hasAttachments || hasRelations) {
			EntityHandler entityHandler = this.connector.loadEntityHandler(createdId);
			String error = entityHandler.checkoutOrLog();
			if (error == null) {
				try {
					if (attachments != null) {
						addAttachments(entityHandler, attachments, result);
					}
					if (relations != null)
						addRelations(createdId, relations, result);
				} finally {
					error = entityHandler.checkinOrUnlock(error);
				}
			}
			if (error != null) {
				if (hasAttachments) {
					result.addError("attachments", error);
				}
				if (hasRelations)
					result.addError("relations", error);
			}
		}
	}

	/**
	 * Continues after a failure, so one bad attachment does not stop the others; each error is
	 * recorded under "attachments".
	 */
	private void addAttachments(@NotNull EntityHandler entityHandler, @NotNull Collection<Attachment> attachments, @NotNull UpdateResult result) {
		for (Attachment attachment : attachments) {
			String error = entityHandler.addAttachment(attachment);
			if (error != null)
				result.addError("attachments", error);
		}
	}

	/**
	 * Returns true as soon as any value key is a multi-valued option field; the flag is passed to
	 * the entity handler's update.
	 */
	public boolean checkMultiOptions(TransferItem item) {
		boolean containsMultiOptions = false;
		for (String key : item.getValues().keySet()) {
			if (this.multiOptionFields.contains(key)) {
				containsMultiOptions = true;
				break;
			}
		}
		return containsMultiOptions;
	}

	/**
	 * Attachments that fail to read are logged and skipped, so the returned list can be partial
	 * rather than the call failing.
	 */
	private List<Attachment> loadAttachments(String internalId) {
		List<Entity> attachmentEntities = this.connector.loadAttachments(internalId);
		List<Attachment> attachments = new ArrayList();

		for (Entity e : attachmentEntities)
			if (e != null) {
				try {
					String name = e.getValue("name");
					attachments.add(new Attachment(name, this.connector.readAttachment(internalId, name)));
				} catch (Exception ex) {
					this.log.error(new StringBuilder("Failure to access attachment: ").append(e.getValue("name")).toString(), ex);
				}

			} else {
				this.log.error("Attachment entity was null.");
			}
		return attachments;
	}

	/**
	 * Uses the part after the first hyphen of the transfer id as the internal id, and returns null
	 * when the server has no such entity. Hierarchy is resolved only for requirements and only
	 * when the key was requested.
	 */
	private TransferItem loadItem(String id, List<String> keysAsList, Collection<String> itemsBelowRoot, Collection<String> itemsAboveRoot) {
		String internalId = id.split("-")[1];
		Entity entity = this.connector.getObjectWithId(internalId);
		if (entity != null) {
			TransferItem transferItem = this.converter.convert(entity, this.entityType, keysAsList, this.fieldCollections);
			loadAdditionalContent(transferItem, keysAsList);
			if ((isHierarchySupported()) && (keysAsList.contains("hierarchy"))) {
				loadHierarchy(transferItem, itemsBelowRoot, itemsAboveRoot);
			}
			return transferItem;
		}
		return null;
	}

	/**
	 * Sorts items into below or above the configured root, clearing the hierarchy of items above
	 * it; nothing happens when no parent is configured. A null parent counts as below root, and a
	 * parent at id 0 or already known above means above. An unknown parent is loaded recursively
	 * with only the hierarchy key, which classifies it first: if parent B of item A keeps its
	 * hierarchy, B is marked below and A keeps its own, and if B's chain ends at id 0, both lose
	 * it.
	 */
	private void loadHierarchy(@NotNull TransferItem transferItem, @NotNull Collection<String> itemsBelowRoot, @NotNull Collection<String> itemsAboveRoot) {
		String parentId = transferItem.getHierarchy().getParentItemId();
		if (this.convertedParentId.intValue() != 0) {
			if (this.log.isDebugEnabled()) {
				this.log.debug(new StringBuilder("Known items below root:").append(itemsBelowRoot).toString());
				this.log.debug(new StringBuilder("Known items above root:").append(itemsAboveRoot).toString());
			}
			if (parentId == null) {
				itemsBelowRoot.add(transferItem.getId());
			} else if (parentId.equals(this.entityType.createTransferItemId(0))) {
				transferItem.setHierarchy(null);
				itemsAboveRoot.add(transferItem.getId());
			} else if (itemsAboveRoot.contains(parentId)) {
				this.log.debug("Parent item is above root -> no hierarchy");
				transferItem.setHierarchy(null);
				itemsAboveRoot.add(transferItem.getId());
			} else if (!itemsBelowRoot.contains(parentId)) {
				this.log.debug(new StringBuilder("Loading parent item ").append(parentId).append("...").toString());
				TransferItem parent = loadItem(parentId, Arrays.asList(new String[] { "hierarchy" }), itemsBelowRoot, itemsAboveRoot);
				if (parent == null) {
					this.log.debug("Parent item not found -> no hierarchy");
					transferItem.setHierarchy(null);
				} else if (parent.getHierarchy() != null) {
					this.log.debug(new StringBuilder("Parent item found to be below root -> ").append(parentId).toString());
					itemsBelowRoot.add(parent.getId());
				} else {
					this.log.debug("Parent item found to be above root -> no hierarchy");
					itemsAboveRoot.add(parent.getId());
					transferItem.setHierarchy(null);
				}
			}
		}
	}

	/**
	 * Roles come from getRelationRole and may be null when the target type has no supported role.
	 */
	private List<Relation> loadRelations(String id) {
		List<Relation> relations = new ArrayList();

		List<String> relatedIds = this.connector.loadRelationsOf(id);
		for (String relationId : relatedIds) {
			relations.add(new Relation(getRelationRole(relationId), relationId));
		}

		return relations;
	}

	/**
	 * The role depends on this proxy's type and the type derived from the target id. For example,
	 * a defect proxy with a requirement target gives "implements", and a test proxy with a defect
	 * target gives null.
	 */
	private String getRelationRole(String toId) {
		String role = null;

		EntityType targetType = EntityType.fromId(toId);
		if (targetType != null)
			switch (targetType) {
				case REQUIREMENT:
					if (this.entityType == EntityType.DEFECT) {
						role = DEFECT_TO_REQ_ROLE;
					} else if (this.entityType == EntityType.TEST) {
						role = TEST_TO_REQ_ROLE;
					} else {
						if (this.entityType != EntityType.REQUIREMENT)
							break;
						role = REQ_TO_REQ_ROLE;
					}
					break;
				case DEFECT:
					if (this.entityType == EntityType.DEFECT) {
						role = DEFECT_TO_DEFECT_ROLE;
					}
					break;
				case TEST:
					if (this.entityType != EntityType.DEFECT)
						break;
					role = DEFECT_TO_TEST_ROLE;
					break;
				default:
					break;
			}
		return role;
	}

	@NotNull
	List<TransferItem> loadTransferItems(@NotNull Collection<Entity> entities, Collection<String> keys) {
		List<TransferItem> result = new ArrayList(entities.size());
		for (Entity entity : entities) {
			if ((Integer.valueOf(entity.getValue("id")).intValue() == 0) && (keys.contains("hierarchy")))
				continue;
			result.add(this.converter.convert(entity, this.entityType, keys, this.fieldCollections));
		}

		return result;
	}

	private void loadAdditionalContent(@NotNull TransferItem item, @NotNull Collection<String> keys) {
		// Takes everything after the first hyphen, so "X-42" gives "42"; relations are loaded with
		// the full transfer id instead.
		String internalId = item.getId().substring(item.getId().indexOf('-') + 1);
		if (keys.contains("attachments")) {
			item.put("attachments", loadAttachments(internalId));
		}
		if (keys.contains("relations")) {
			item.put("relations", loadRelations(item.getId()));
		}
		if (keys.contains("testSteps")) {
			item.put("testSteps", this.connector.loadTestSteps(internalId));
		}
		if (keys.contains("com.cydevia.synchronizer:item-url"))
			item.put("com.cydevia.synchronizer:item-url",
			        this.entityType.createItemUrl(this.connection.getServer(), this.configuration.getDomain(), this.configuration.getProject(), internalId));
	}

	/**
	 * Adds are applied before removes; a null side is skipped.
	 */
	private void updateAttachments(@NotNull EntityHandler entityHandler, @NotNull CollectionUpdate<Attachment> attachments, @NotNull UpdateResult result) {
		Collection<Attachment> toAdd = attachments.getAdded();
		Collection<Attachment> toRemove = attachments.getRemoved();

		if (toAdd != null) {
			addAttachments(entityHandler, toAdd, result);
		}
		if (toRemove != null)
			removeAttachments(entityHandler, toRemove, result);
	}

	private void removeAttachments(@NotNull EntityHandler entityHandler, @NotNull Collection<Attachment> toRemove, @NotNull UpdateResult result) {
		for (Attachment attachment : toRemove) {
			String error = entityHandler.removeAttachment(attachment);
			if (error != null)
				result.addError("attachments", error);
		}
	}

	/**
	 * Unlike attachments, empty relation collections are skipped as well as null ones.
	 */
	private void updateRelations(@NotNull String id, @NotNull CollectionUpdate<Relation> relations, @NotNull UpdateResult result) {
		Collection<Relation> toAdd = relations.getAdded();
		Collection<Relation> toRemove = relations.getRemoved();

		if ((toAdd != null) && (!toAdd.isEmpty())) {
			addRelations(id, toAdd, result);
		}
		if ((toRemove != null) && (!toRemove.isEmpty()))
			removeRelations(id, result, toRemove);
	}

	private void removeRelations(@NotNull String id, @NotNull UpdateResult result, @NotNull Collection<Relation> toRemove) {
		// The connector returns one entry per failure, and each entry is recorded with a "remove"
		// prefix.
		for (String error : this.connector.removeRelations(id, toRemove))
			removeRelationError(error, result);
	}

	/**
	 * The requested role must equal the one getRelationRole derives for the target, or the
	 * relation is refused with a message naming the only valid role. Each connector call returns
	 * null on success, which addRelationError ignores.
	 */
	public void addRelations(@NotNull String id, @NotNull Collection<Relation> added, @NotNull UpdateResult result) {
		for (Relation relation : added) {
			String targetId = relation.getTargetId();
			String role = getRelationRole(targetId);
			if (role == null) {
				addRelationError(String.format("Can't add relation from '%s' to '%s' - Unsupported type.", new Object[] { id, targetId }), result);
			} else if (role.equals(relation.getRole())) {
				if ("verifies".equals(role))
					addRelationError(this.connector.addTestToRequirementRelation(id, targetId), result);
				else if ("defect_relates_to".equals(role))
					addRelationError(this.connector.addDefectToDefectRelation(id, targetId), result);
				else if ("implements".equals(role))
					addRelationError(this.connector.addDefectToRequirementRelation(id, targetId), result);
				else if ("triggered_by".equals(role))
					addRelationError(this.connector.addDefectToTestRelation(id, targetId), result);
				else if ("requirement_relates_to".equals(role)) {
					addRelationError(this.connector.addReqToReqRelation(id, targetId), result);
				}
			} else {
				addRelationError(String.format("Can't add relation from '%s' to '%s' with role '%s'. Only valid role for these types is '%s'.", new Object[] { id, targetId, relation.getRole(), role }),
				        result);
			}
		}
	}

	/**
	 * A null error means success and adds nothing.
	 */
	private void addRelationError(@Nullable String error, @NotNull UpdateResult result) {
		if (error != null)
			result.addError("relations", new StringBuilder("Failed to add relation: ").append(error).toString());
	}

	private void removeRelationError(@Nullable String error, @NotNull UpdateResult result) {
		if (error != null)
			result.addError("relations", new StringBuilder("Failed to remove relation: ").append(error).toString());
	}

	/**
	 * Ends the connector's session with the server.
	 */
	public void close() {
		this.connector.disconnectFromHpAlm();
	}

	public boolean hasNonSynchronizableFields() {
		return false;
	}
}
