/*
 * Connects to a remote REST server for one entity type inside one domain and project. The
 * constructor builds the web resources, checks that the domain and project exist, reads whether
 * the project is version controlled, and opens a database connector when the connection has a
 * database string. Reads go through getEntities, which splits a filter at "] or" into separate
 * queries and fetches each one page by page; the parent-id variant walks down the tree one level
 * at a time. Writes turn a TransferItem into an Entity field map. Defect relations use the REST
 * defect-links resource, while test and requirement relations use the database connector, which is
 * refused with a fixed message in versioned projects.
 */
package com.cydevia.synchronizer.proxy.hpalm.connector;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.ItemKey;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.TestSteps;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.proxy.hpalm.EntityToTransferItemConverter;
import com.cydevia.synchronizer.proxy.hpalm.HpAlmConnection;
import com.cydevia.synchronizer.proxy.hpalm.connector.db.HpAlmDBConnector;
import com.cydevia.synchronizer.proxy.hpalm.model.DefectLink;
import com.cydevia.synchronizer.proxy.hpalm.model.DefectLinks;
import com.cydevia.synchronizer.proxy.hpalm.model.Entities;
import com.cydevia.synchronizer.proxy.hpalm.model.Entity;
import com.cydevia.synchronizer.proxy.hpalm.model.Fields;
import com.cydevia.synchronizer.proxy.hpalm.model.ObjectFactory;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.uri.UriComponent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HpAlmConnector {

	/**
	 * Returned, or added to the error list, in place of any database write whenever isVersioned is
	 * true, so callers see it as an error text.
	 */
	private static final String NO_DB_UPDATE_ALLOWED = "Can't update database field in version controlled project.";
	
	@NotNull
	private final EntityType entityType;
	@NotNull
	private final WebResource hpAlm;
	@NotNull
	private final WebResource entityResource;
	@NotNull
	private final WebResource baseResource;
	@NotNull
	private final WebResource customizationResource;
	@NotNull
	private final ConnectionHelper configurator;
	@NotNull
	private final ILogger log;
	
	/**
	 * Null when the connection has no database string; isDatabaseConnected reports this, and
	 * loadRequirementRelations checks it before use.
	 */
	private final HpAlmDBConnector databaseConnector;
	private final boolean isVersioned;


	/**
	 * Batch size for the parent-id lists in loadEntitiesBelowRoots, read from Configuration in the
	 * constructor; each partition from CollectionsUtil.splitList becomes one "or" list in a single
	 * query.
	 */
	private int numberOfParentIdsPerGetRequest;

	/**
	 * The steps run in this order because the later ones need the earlier ones: the resources are
	 * built first, since the checks below call them. Each check makes a server request and throws
	 * SynchronizationException on failure, so a connector is never built for a bad domain or
	 * project.
	 */
	public HpAlmConnector(@NotNull HpAlmConnection connection, @NotNull String domain, 
			@NotNull String project, @NotNull EntityType entityType, @NotNull ILogger log) {
		this.log = log;
		this.entityType = entityType;
		this.configurator = new ConnectionHelper(connection);
		hpAlm = configurator.getServerResource();
		// A GET on rest/domains/{domain}/projects lists the projects, and checkProjectAndDomain
		// reads that list.
		WebResource domainResource = hpAlm.path("rest/domains").path(domain).path("projects");
		baseResource = domainResource.path(project);
		entityResource = getEntityResource(entityType);
		customizationResource = baseResource.path("customization/entities/").path(entityType.getName());
		checkProjectAndDomain(domainResource, domain, project);
		// This runs after checkProjectAndDomain, so an unknown domain or project gives its
		// localized message before the customization request is made.
		isVersioned = checkIsVersioned();
		databaseConnector = connectToDatabase(connection, project, log);
		numberOfParentIdsPerGetRequest = Configuration.getInstance().connectors().getHPQCNumberOfParentIdsPerGetRequest();
	}

	private boolean checkIsVersioned() {
		ClientResponse customizationResponse = customizationResource.get(ClientResponse.class);
		ErrorMessage loadCustomizationError = ErrorMessage.loadFrom(customizationResponse);
		if (loadCustomizationError != null) {
			throw new SynchronizationException(loadCustomizationError.getDisplayMessage());
		}
		String response = customizationResponse.getEntity(String.class);
		// (?s) lets "." match line breaks, so the tag is found anywhere in a multi-line XML body,
		// and [^>]* allows attributes on the tag. A missing tag or any other value gives false.
		return response.matches("(?s).*<SupportsVC[^>]*>true</SupportsVC>.*");
	}

	private void checkProjectAndDomain(WebResource domainResource, String domainName, String project) {
		ClientResponse response = domainResource.get(ClientResponse.class);
		ErrorMessage error = ErrorMessage.loadFrom(response);
		if (error != null) {
			throw new SynchronizationException(error.getDisplayMessage());
		}
		
		Domain domain = response.getEntity(Domain.class);
		if (!domain.isValid()) {
			// Domain.isValid and hasProject decide these two cases; each failure throws a
			// localized message that names the value the caller gave.
			throw new SynchronizationException(Localization.getString("synchronizer.hpalm.unknownDomain", new String[] { domainName }));
		}
		
		if (!domain.hasProject(project)) {
			throw new SynchronizationException(Localization.getString("synchronizer.hpalm.unknownProject", new String[] { project }));
		}
	}

	@NotNull
	private WebResource getEntityResource(@NotNull EntityType entityType) {
		// The collection path is the type name plus "s", so a name such as test maps to the path
		// tests.
		return baseResource.path(entityType.getName() + "s");
	}

	/**
	 * Returns null when the database string is null or empty, so every later database call depends
	 * on the connection having that string.
	 */
	public static HpAlmDBConnector connectToDatabase(HpAlmConnection connection, String project, ILogger log) {
		String databaseConnection = connection.getDatabaseConnection();
		if(databaseConnection == null || databaseConnection.isEmpty()) {
			return null;
		}
		return new HpAlmDBConnector(connection, project, log);
	}

	@NotNull
	public String addItem(@NotNull TransferItem item) {
		// false means no multi-option merge, so no lookup of an existing entity is made for an
		// item being created.
		ClientResponse addResponse = entityResource.post(ClientResponse.class, convertToEntity(item, false));
		ErrorMessage createError = ErrorMessage.loadFrom(addResponse);
		if (createError == null) {
			return addResponse.getEntity(Entity.class).getValue("id");
		}
		// A failure is not thrown here; it comes back in the return value prefixed with "E", so
		// callers must tell this apart from a returned id.
		return "E" + createError.getDisplayMessage();
	}
	
	/**
	 * Ids may come in transfer form with a dash; convertToInternalIdInt parses the segment after
	 * the first dash and throws NumberFormatException if that segment is not numeric.
	 */
	public String addTestToRequirementRelation(String testId, String reqId) {
		if(isVersioned) {
			return NO_DB_UPDATE_ALLOWED;
		}
		return databaseConnector.addTestToRequirementRelation(convertToInternalIdInt(testId), convertToInternalIdInt(reqId));
	}

	public String addReqToReqRelation(String fromId, String toId) {
		if(isVersioned) {
			return NO_DB_UPDATE_ALLOWED;
		}
		return databaseConnector.addReqToReqRelation(convertToInternalIdInt(fromId), convertToInternalIdInt(toId));
	}

	public String addDefectToDefectRelation(String id, String targetId) {
		return addDefectRelation(id, targetId, EntityType.DEFECT.getName());
	}

	public String addDefectToRequirementRelation(String id, String targetId) {
		return addDefectRelation(id, targetId, EntityType.REQUIREMENT.getName());
	}

	public String addDefectToTestRelation(String id, String targetId) {
		return addDefectRelation(id, targetId, EntityType.TEST.getName());
	}

	/**
	 * Posts a DefectLink to the defect-links sub-resource of the first endpoint. It returns null
	 * on success and the server's message on failure. It does not check isVersioned, because it
	 * writes through REST rather than the database.
	 */
	@Nullable
	private String addDefectRelation(@NotNull String id, @NotNull String targetId, @NotNull String targetType) {
		int internalId = convertToInternalIdInt(id);
		DefectLink link = new DefectLink();
		link.setFirstEndpointId(internalId);
		link.setSecondEndpointId(convertToInternalIdInt(targetId));
		link.setSecondEndpointType(targetType);
		
		WebResource defectLinksResource = entityResource.path(String.valueOf(internalId)).path("defect-links");
		ClientResponse response = defectLinksResource.post(ClientResponse.class, link);
		ErrorMessage errorMessage = ErrorMessage.loadFrom(response);
		if (errorMessage != null ) {
			return errorMessage.getDisplayMessage();
		} else {
			return null;
		}
	}

	public void disconnectFromHpAlm() {
		// The logout GET goes against the server root resource, not the project.
		hpAlm.path("/authentication-point/logout").get(String.class);
	}

	@NotNull
	public Collection<Entity> getEntities(@NotNull String filter) {
		MeasureTime measureTime = new MeasureTime();
		List<String> filters = splitFilter(filter);
		Collection<Entity> allEntities = loadEntities(filters);
		log.debug("Loading items for filter '" + filter + "' took: " + measureTime);
		return allEntities;
	}

	@NotNull
	public Collection<Entity> getEntities(@NotNull String filter, int parentId) {
		MeasureTime measureTime = new MeasureTime();
		List<String> filters = splitFilter(filter);
		Collection<Entity> allEntities = loadEntitiesBelowRoots(Arrays.asList(String.valueOf(parentId)), filters);
		log.debug("Loading items with parent id '" + parentId + "' took: " + measureTime);
		return allEntities;
	}

	@NotNull
	private Collection<Entity> loadEntitiesBelowRoots(@NotNull Collection<String> parentIds,
			@NotNull Collection<String> filters) {
		// The ids are copied into a List because splitList partitions a List.
		List<String> parentIdsToSplit = new ArrayList<String>();
		parentIdsToSplit.addAll(parentIds);
		List<Entity> entities = new ArrayList<Entity>();
		List<List<String>> parentIdsPartitions = CollectionsUtil.splitList(parentIdsToSplit,
				numberOfParentIdsPerGetRequest);
		for (List<String> parentIdsPartition : parentIdsPartitions) {
			Collection<Entity> entitiesForPartition = loadEntities(expandFilters(filters, parentIdsPartition));
			entities.addAll(entitiesForPartition);
		}
		// descend recursively until no more children are found
		if (!entities.isEmpty()) {
			// Each level's ids become the parents for the next query, so the recursion is as deep
			// as the tree and stops when a level returns nothing.
			entities.addAll(loadEntitiesBelowRoots(loadIds(entities), filters));
		}
		return entities;
	}

	@NotNull
	private Collection<String> expandFilters(@NotNull Collection<String> filters, @NotNull Collection<String> parentIds) {
		Collection<String> expandedFilters = new ArrayList<String>(filters.size());
		for (String filterPart : filters) {
			// The same parent clause is appended to every part. For example, parent ids 3 and 7
			// with the part status[Open] give "status[Open];parent-id[3 or 7]", and an empty part
			// gives just "parent-id[3 or 7]".
			String parentFilter = String.format("parent-id[%s]", StringUtils.join(parentIds, " or "));
			expandedFilters.add(filterPart.isEmpty() ? parentFilter : String.format("%s;%s", filterPart, parentFilter));
		}
		return expandedFilters;
	}

	@NotNull
	private Collection<String> loadIds(@NotNull Collection<Entity> entities) {
		Collection<String> ids = new ArrayList<String>();
		for (Entity entity : entities) {
			ids.add(entity.getValue("id"));
		}
		return ids;
	}

	@NotNull
	private Collection<Entity> loadEntities(@NotNull Collection<String> filters) {
		Collection<Entity> allEntities = new ArrayList<Entity>();
		for (String filter : filters) {
			Collection<Entity> entitiesForFilter = new ArrayList<Entity>();
			loadEntities(entitiesForFilter, filter);
			allEntities.addAll(entitiesForFilter);
		}
		return allEntities;
	}

	private void loadEntities(@NotNull Collection<Entity> entities, @NotNull String filter) {
		// start-index is 1-based and taken from the entities collected so far: the first call
		// sends 1, and after 100 entities the next call sends 101. Every page adds to the same
		// list.
		ClientResponse getItemsResponse = entityResource
				.queryParam("query", cleanFilter(filter)).queryParam("start-index", String.valueOf(entities.size() + 1))
				.get(ClientResponse.class);
		ErrorMessage errorMessage = ErrorMessage.loadFrom(getItemsResponse);
		if (errorMessage == null) {
			Entities loadEntities = getItemsResponse.getEntity(Entities.class);
			int previousCount = entities.size();
			entities.addAll(loadEntities.getEntity());
			int count = entities.size();
			// load the next page until all results are fetched
			if (count < loadEntities.getTotalResults()) {
				// If a page adds nothing while the reported total is still higher, this
				// throws instead of requesting the same page again forever.
				if(count <= previousCount) {
					throw new SynchronizationException("Unexpected Error: Loading all entities aborted to prevent endless loop.");
				}
				loadEntities(entities, filter);
			}
		} else {
			throw new SynchronizationException(errorMessage.getDisplayMessage());
		}
	}

	@Nullable
	public Entity getObjectWithId(String id) {
		WebResource resource = entityResource;
		return getEntity(id, resource);
	}

	@Nullable
	private Entity getEntity(@NotNull String id, @NotNull WebResource resource) {
		// A "not found" ErrorMessage gives null; any other error throws, so callers only have to
		// handle absence.
		ClientResponse getObject = resource.path(id).get(ClientResponse.class);
		ErrorMessage errorMessage = ErrorMessage.loadFrom(getObject);
		if (errorMessage == null) {
			return getObject.getEntity(Entity.class);
		} else if (errorMessage.isNotFound()) {
			return null;
		} else {
			throw new SynchronizationException("Failed to load entity: " + errorMessage.getDisplayMessage());
		}
	}

	@NotNull
	public List<Entity> loadAttachments(@NotNull String id) {
		ClientResponse getAttachments = getAttachmentsResource(id).get(ClientResponse.class);
		// Only status 200 is accepted. Any other status is logged and gives an empty list instead
		// of an exception, unlike most reads here.
		if(getAttachments.getStatus() == ClientResponse.Status.OK.getStatusCode()) {
			return getAttachments.getEntity(Entities.class).getEntity();
		} else {
			log.error(String.format("Unexpected response with status '%s' loading attachments: %s", getAttachments.getStatus(), getAttachments.getEntity(String.class)));
			return Collections.emptyList();
		}
	}

	@NotNull
	private WebResource getAttachmentsResource(@NotNull String id) {
		return entityResource.path(id).path("attachments");
	}

	public Fields loadFields() {
		// Reads the field definitions for this entity type from the customization path and throws
		// on any server error.
		ClientResponse response = customizationResource.path("fields").get(ClientResponse.class);
		ErrorMessage error = ErrorMessage.loadFrom(response);
		if (error == null) {
			return response.getEntity(Fields.class);
		} else {
			throw new SynchronizationException(error.getDisplayMessage());
		}
	}

	
	public List<String> loadRelationsOf(String id) {
		List<String> relations = new ArrayList<String>();
		// The connector's own entity type decides the source: defects use REST defect-links, while
		// requirements and tests use the database connector.
		switch (entityType) {
		case REQUIREMENT:
			loadRequirementRelations(id, relations);
			break;
		case DEFECT:
			loadDefectRelations(id, relations);
			break;
		case TEST:
			loadTestRelations(id, relations);
			break;
		default:
			throw new SynchronizationException("Unsupported entity type: " + entityType);
		}
		return relations;
	}

	private List<String> loadRequirementRelations(@NotNull String id, @NotNull List<String> relations) {
		// Without a database connector this returns the list unchanged, so requirement relations
		// are simply empty. Each linked number becomes a requirement transfer id.
		if(this.databaseConnector != null) {
			Collection<Integer> links = databaseConnector.loadReqToReqRelations(convertToInternalIdInt(id));
			for (int link : links) {
				relations.add(EntityType.REQUIREMENT.createTransferItemId(link));
			}
			return relations;
		}
		return relations;
	}

	private List<String> loadTestRelations(String id, List<String> relations) {
		// Test relations are always reported as requirement ids, because the database call returns
		// test-to-requirement links.
		Collection<Integer> links = databaseConnector.loadTestToReqRelations(convertToInternalIdInt(id));
		for (int link : links) {
			relations.add(EntityType.REQUIREMENT.createTransferItemId(link));
		}
		return relations;
	}

	private List<String> loadDefectRelations(String id, List<String> relations) {
		// A failed GET of the links (non-200) yields no relations and raises no error. A link to a
		// type that EntityType.fromType cannot resolve is logged and skipped.
		id = convertToInternalId(id);
		List<DefectLink> links = getDefectLinks(id);
		if (links != null) {
			for (DefectLink link : links) {
				String targetId = null;
				EntityType targetType = EntityType.fromType(link.getSecondEndpointType());
				if (targetType != null) {
					targetId = targetType.createTransferItemId(link.getSecondEndpointId());
				} else {
					log.warn("Unsupported link to type " + link.getSecondEndpointType());
				}
				if (targetId != null) {
					relations.add(targetId);
				}
			}
			return relations;
		} else {
			return relations;
		}
	}

	@NotNull
	public InputStream readAttachment(@NotNull String id, @NotNull String attachmentName) {
		// Asks for octet-stream so the body comes back as raw bytes. The whole attachment is read
		// into memory and then wrapped in a stream.
		ClientResponse attachmentResponse = getAttachmentsResource(id).path(attachmentName)
				.accept(MediaType.APPLICATION_OCTET_STREAM_TYPE).get(ClientResponse.class);
		ErrorMessage errorMessage = ErrorMessage.loadFrom(attachmentResponse);
		if (errorMessage == null) {
			byte[] data = attachmentResponse.getEntity(byte[].class);
			return new ByteArrayInputStream(data);
		} else {
			// The ErrorMessage object itself, through its toString, is added to the text here, not
			// getDisplayMessage.
			throw new SynchronizationException("Failed to read attachment: " + errorMessage);
		}
	}

	@Nullable
	public String removeEntity(@NotNull String id) {
		// Returns null on success and the server's message on failure, and never throws for a
		// server error.
		ClientResponse removeResponse = entityResource.path(id).delete(ClientResponse.class);
		ErrorMessage errorMessage = ErrorMessage.loadFrom(removeResponse);
		if (errorMessage != null) {
			return errorMessage.getDisplayMessage();
		} else {
			return null;
		}
	}

	@NotNull
	public Collection<String> removeRelations(@NotNull String id, @NotNull Collection<Relation> removed) {
		// The test and requirement branches add each database return value as it is, while the
		// defect branch adds only non-null errors.
		Collection<String> errors = new ArrayList<String>();
		switch (entityType) {
		case REQUIREMENT:
			removeRequirementRelations(id, removed, errors);
			break;
		case DEFECT:
			removeDefectRelations(id, removed, errors);
			break;
		case TEST:
			removeTestRelations(id, removed, errors);
			break;
		default:
			throw new SynchronizationException("Unexpected type: " + entityType);
		}
		return errors;
	}

	private void removeTestRelations(@NotNull String id, @NotNull Collection<Relation> removed,
			@NotNull Collection<String> errors) {
		if (isVersioned) {
			errors.add(NO_DB_UPDATE_ALLOWED);
			return;
		}
		for (Relation relation : removed) {
			errors.add(databaseConnector.removeTestToReqRelation(convertToInternalIdInt(id), convertToInternalIdInt(relation.getTargetId())));
		}
	}

	private void removeRequirementRelations(@NotNull String id, @NotNull Collection<Relation> removed, 
			@NotNull Collection<String> errors) {
		if (isVersioned) {
			errors.add(NO_DB_UPDATE_ALLOWED);
			return;
		}
		for (Relation relation : removed) {
			errors.add(databaseConnector.removeReqToReqRelation(convertToInternalIdInt(id), convertToInternalIdInt(relation.getTargetId())));
		}
	}

	private void removeDefectRelations(@NotNull String id, @NotNull Collection<Relation> removed,
			@NotNull Collection<String> errors) {
		// Fetches all links of the defect, then builds a map from internal target id to type name
		// for the relations being removed. A target id such as X-12 gives the key 12. Targets
		// whose type EntityType.fromId cannot resolve are dropped silently.
		id = convertToInternalId(id);
		List<DefectLink> links = getDefectLinks(id);
		Map<String, String> toBeRemoved = new HashMap<String, String>();
		for (Relation relation : removed) {
			EntityType targetType = EntityType.fromId(relation.getTargetId());
			if (targetType != null) {
				toBeRemoved.put(convertToInternalId(relation.getTargetId()), targetType.getName());
			}
		}
		if (links != null) {
			for (DefectLink link : links) {
				// The endpoint id is compared as a string because the map keys come from
				// convertToInternalId.
				String linkId = link.getSecondEndpointId().toString();
				String type = link.getSecondEndpointType();
				boolean removeThis = false;
				// Both the id and the type must match, so removing target 12 of one type leaves a
				// link to entity 12 of another type in place.
				if(toBeRemoved.containsKey(linkId)) {
					String removeType = toBeRemoved.get(linkId);
					if(type.equals(removeType)) {
						removeThis = true;
					}
				}
				if (removeThis) {
					int idOfLink = link.getId();
					// The DELETE uses the link's own id, not the target's id.
					String error = removeRelation(id, idOfLink);
					if(error != null) {
						errors.add(error);
					}
				}
			}
		}
	}

	@NotNull
	public EntityHandler loadEntityHandler(@NotNull String id) {
		String internalId = convertToInternalId(id);
		// The handler gets this connector and the versioned flag, so it can make the same
		// database-or-REST decisions.
		return new EntityHandler(entityResource, internalId, isVersioned, log, this);
	}

	/**
	 * Turns the filter into the query syntax sent to the server. A leading "null;" (5 characters)
	 * is dropped, "] AND" / "] and" between conditions become ";", and the result is wrapped in
	 * braces and percent-encoded (spaces as %20).
	 */
	private String cleanFilter(@NotNull String filter) {
		String cleanFilter = filter; 
		if(cleanFilter.startsWith("null;")) {
			cleanFilter = cleanFilter.substring(5);
		}
		// For example, "status[Open] and priority[High]" becomes "status[Open] ; priority[High]".
		// "] or" is not handled here, because splitFilter has already split on it, and other
		// spellings such as "] And" pass through unchanged.
		cleanFilter = cleanFilter.replace("] AND", "] ;");
		cleanFilter = cleanFilter.replace("] and", "] ;");
		return UriComponent.encode("{" + cleanFilter + "}", UriComponent.Type.QUERY_PARAM).replace("+", "%20");
	}

	/**
	 * Returns only the segment after the first dash: "REQ-42" gives "42", while "A-B-7" gives "B".
	 * Null or a dash-free id comes back unchanged.
	 */
	public static String convertToInternalId(String id) {
		if(id != null && id.contains("-")) {
			return id.split("-")[1];
		}
		return id;
	}

	private int convertToInternalIdInt(String id) {
		// Throws NumberFormatException for a null or non-numeric result.
		return Integer.valueOf(convertToInternalId(id));
	}

	@NotNull
	Entity convertToEntity(@NotNull TransferItem item, boolean containsMultiOptions) {
		Entity oldContent = null;
		if(containsMultiOptions) {
			oldContent = getObjectWithId(convertToInternalId(item.getId()));
		}

		Hierarchy hierarchy = (Hierarchy) item.getValues().remove("hierarchy");
		if (hierarchy != null) {
			ItemKey parentKey = hierarchy.getParentKey();
			if (!parentKey.isForeign) {
				// The position is zero-based and order-id is one-based, so position 0 gives
				// order-id 1. A foreign parent adds neither field.
				item.put("order-id", (hierarchy.getPosition() + 1));
				item.put("parent-id", convertToInternalId(parentKey.id));
			}
		}
		return createUpdateEntity(loadUpdateValues(item, oldContent));
	}

	@NotNull
	private Map<String, String> loadUpdateValues(@NotNull TransferItem item, @Nullable Entity oldContent) {
		Map<String, String> update = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : item.getValues().entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			String valueString = "";
			// The "type" key of a defect is never sent in an update.
			if(entityType == EntityType.DEFECT && key.equals("type")) {
				continue;
			}
			// instanceof is false for null, so a null value, or any type not handled below, is
			// sent as the empty string it was set to.
			if(value instanceof String || value instanceof Integer) {
				valueString = value != null ? value.toString() : null;
			} else if(value instanceof CollectionUpdate) {
				valueString = loadCollectionValue(key, value, oldContent);
			} else if(value instanceof Date) {
				valueString = loadDateValue(value);
			}
			// Transfer keys are renamed to server field names through getHpKey before the field is
			// added.
			update.put(EntityToTransferItemConverter.getHpKey(entityType, key), valueString);
		}
		return update;
	}

	@NotNull
	private String loadDateValue(@NotNull Object value) {
		// Uses the JVM default time zone. MONTH is zero-based, hence +1. No part is zero-padded,
		// so the third month is written as 3, not 03.
		Calendar cal = Calendar.getInstance();
		cal.setTime((Date) value);
		String valueString = cal.get(Calendar.YEAR) + "-";
		valueString += cal.get(Calendar.MONTH) + 1 + "-";
		valueString += cal.get(Calendar.DAY_OF_MONTH) + " ";
		valueString += cal.get(Calendar.HOUR_OF_DAY) + ":";
		valueString += cal.get(Calendar.MINUTE) + ":";
		valueString += cal.get(Calendar.SECOND);
		return valueString;
	}

	@NotNull
	private String loadCollectionValue(@NotNull String key, @NotNull Object value, @Nullable Entity oldContent) {
		CollectionUpdate<String> updatedValues = (CollectionUpdate<String>) value;
		// Without stored content, the update is applied to an empty list. The result is joined
		// with ";" and the trailing ";" is stripped, so [a, b] gives "a;b" and an empty result
		// gives "".
		Collection<String> oldValues = oldContent == null ? Collections.<String>emptyList() : oldContent.getValues(key);
		StringBuilder updateString = new StringBuilder();
		for (String optionValue : updatedValues.applyTo(oldValues)) {
			updateString.append(optionValue);
			updateString.append(";");
		}
		return updateString.toString().replaceFirst(";$", "");
	}

	@NotNull
	private Entity createUpdateEntity(@NotNull Map<String, String> fieldsToUpdate) {
		ObjectFactory factory = new ObjectFactory();
		Entity update = factory.createEntity();
		// Every entry in the map becomes one field, and the entity type is set from this
		// connector's type.
		update.setType(entityType.getName());
		for (Map.Entry<String, String> field : fieldsToUpdate.entrySet()) {
			update.addField(field.getKey(), field.getValue());
		}
		return update;
	}

	@Nullable
	private List<DefectLink> getDefectLinks(@NotNull String id) {

		ClientResponse response = entityResource.path(id).path("defect-links").get(ClientResponse.class);
		// Any status other than 200 gives null; both callers treat null as "no links".
		if (response.getStatus() == ClientResponse.Status.OK.getStatusCode()) {
			DefectLinks dLinks = response.getEntity(DefectLinks.class);
			return dLinks.getDefectLink();
		} else {
			return null;
		}
	}

	@Nullable
	private String removeRelation(@NotNull String internalId, int linkId) {
		ClientResponse response = entityResource.path(internalId).path("defect-links").path(String.valueOf(linkId))
				.delete(ClientResponse.class);
		ErrorMessage error = ErrorMessage.loadFrom(response);
		if (error != null) {
			return error.getDisplayMessage();
		} else {
			return null;
		}
	}
	
	private List<String> splitFilter(String filter) {
		List<String> filters = new ArrayList<String>();
		if(filter != null) {
			// Braces are stripped here because cleanFilter adds them again around each part.
			filter = filter.replace("{", "").replace("}", "");
			Pattern orPattern = Pattern.compile(Pattern.quote("] or"), Pattern.CASE_INSENSITIVE);
			Matcher matcher = orPattern.matcher(filter);
			// split the filter at each "] or" into separate queries
			while(matcher.find()) {
				int index = matcher.start();
				String newFilter = filter.substring(0, index+1);
				filters.add(newFilter);
				filter = filter.substring(index+5);
				matcher = orPattern.matcher(filter);
			}
			filters.add(filter);
		} else {
			filters.add("");
		}
		return filters;
	}

	@NotNull
	public Collection<Option> loadSubtypes() {
		// Each subtype becomes an Option of its id and name; any server error throws.
		ClientResponse response = customizationResource.path("types").get(ClientResponse.class);
		ErrorMessage error = ErrorMessage.loadFrom(response);
		if (error == null) {
			List<Option> options = new ArrayList<Option>();
			for (Subtype type : response.getEntity(Subtypes.class).getTypes()) {
				options.add(new Option(type.getId(), type.getName()));
			}
			return options;
		} else {
			throw new SynchronizationException(error.getDisplayMessage());
		}
	}
	
	public int loadFirstTestFolder() {
		WebResource testFoldersResource = baseResource.path("test-folders");
		ClientResponse testFolders = testFoldersResource.get(ClientResponse.class);
		Entities entities = testFolders.getEntity(Entities.class);
		// Only when more than one result is reported does this read the element at index 1 and
		// return its id field. Otherwise, or if that element has no id field, it returns 0.
		if(entities.getTotalResults() > 1) {
			Entity first = entities.getEntity().get(1);
			for (Entity.Fields.Field field : first.getFields().getField()) {
				if(field.getName().equals("id")) {
					return Integer.valueOf(field.getValue().get(0).getValue());
				}
			}
		} else {
			log.warn("No test folder found, creating tests will fail.");
		}
		
		return 0;
	}

	public boolean isDatabaseConnected() {
		// True exactly when connectToDatabase returned a connector, which happens only when the
		// connection had a database string.
		if (databaseConnector != null) {
			return true;
		}
		return false;
	}

	public TestSteps loadTestSteps(String id) {
		// This is the same split as convertToInternalId, but here id must not be null.
		if(id.contains("-")) {
			id = id.split("-")[1];
		}
		return databaseConnector.readTestSteps(id);
	}

	public boolean isValidParentId(@NotNull Integer parentId) {
		EntityType parentType = entityType.getParentType();
		// Looks up the parent in its own type's collection. It returns false when the type has no
		// parent type or the parent is not found; other server errors throw from getEntity.
		if(parentType != null && getEntity(String.valueOf(parentId), getEntityResource(parentType)) != null) {
			return true;
		}
		return false;
	}
}
