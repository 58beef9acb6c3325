/*
 * Adapts one Jira project to the synchronizer's proxy contract by turning reads, writes and
 * deletes into calls on a JiraConnector. The constructor checks the configuration, resolves the
 * project key, builds the JQL scope query and loads the field list into a translator, and every
 * later method relies on that state. Reads search the scope for issue keys, fetch each issue with
 * only the mapped fields, translate it to a TransferItem and replace its attachment entries with
 * downloaded content. Writes are routed by whether an item already has an id.
 */
package com.cydevia.synchronizer.proxy.jira;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.Attachment;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.jira.json.Issue;
import com.cydevia.synchronizer.proxy.jira.json.IssueType;
import com.cydevia.synchronizer.spi.AbstractProxy;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JiraProxy extends AbstractProxy {
	public static final String KEY_ITEM_ID = "com.cydevia.synchronizer:jira:item-id";
	public static final String KEY_STATUS = "status";
	public static final String TYPE_JIRA_RICH_TEXT = "jira:rich-text";
	public static final String TYPE_JIRA_COMMENT = "jira:comment";
	public static final String TYPE_JIRA_DURATION = "jira:duration";
	/**
	 * issue field keys
	 */
	public static final String KEY_REMAINING_ESTIMATE = "timetracking.remainingEstimate";
	public static final String KEY_ORIGINAL_ESTIMATE = "timetracking.originalEstimate";
	public static final String KEY_TIME_SPENT = "timetracking.timeSpent";
	/**
	 * Read once when the class loads. Only the exact value true of the jiraproxy.debug system
	 * property turns on the field check in checkKeys.
	 */
	private static final boolean DEBUG = "true".equals(System.getProperty("jiraproxy.debug"));

	@SuppressWarnings("null")
	public static final FieldDefinition FIELD_ITEM_ID = new FieldDefinition(
			KEY_ITEM_ID,
			Localization.getString("synchronizer.jira.key.itemId"), "string", true, false);
	static final String KEY_LINKS = "issuelinks";

	private final String itemsJql;
	private final String projectKey;
	private final JiraProxyTranslator translator;

	private ILogger log;

	@NotNull
	private final JiraConnector jiraConnector;
	@NotNull
	private final AbstractTransferHelper updateHelper;
	@NotNull
	private final AbstractTransferHelper createHelper;

	/**
	 * The steps run in a required order. The configuration check comes first, so no connector is
	 * built from a failing configuration. findProjectKey needs the connector and makes a request.
	 * Both helpers are created last because they take the translator, and the create helper also
	 * takes the project key.
	 */
	public JiraProxy(final JiraProxyConfiguration configuration, final ILogger log) {
		this.log = log;
		final String configurationError = configuration.checkConfiguration();
		if (configurationError != null) {
			throw new SynchronizationException(configurationError);
		}
		this.jiraConnector = new JiraConnector(ObjectUtils.notNull(configuration.getConnection()));
		this.jiraConnector.setPageSize(configuration.getPageSize());

		this.projectKey = findProjectKey(configuration.getProject());
		// For project key ABC and query status = Open the result is project=ABC AND (status =
		// Open). The parentheses keep an OR inside the query from escaping the project
		// restriction.
		String itemsJql = "project=" + this.projectKey;
		final String query = configuration.getQuery();
		if (query != null && !query.isEmpty()) {
			itemsJql += " AND (" + query + ")";
		}
		this.itemsJql = itemsJql;

		// Loading the field list is a second request. A JSON failure is rethrown as
		// SynchronizationException, so construction fails as a whole.
		try {
			this.translator = new JiraProxyTranslator(this.jiraConnector.getFields(), log, configuration.getServerUrl());
		} catch (final JSONException e) {
			throw new SynchronizationException("Failed to load the defined fields " + e.getLocalizedMessage());
		}

		this.updateHelper = new UpdateHelper(this, this.jiraConnector, this.translator, log);
		this.createHelper = new CreateHelper(this.projectKey, this, this.jiraConnector, this.translator, this.log);
	}

	@SuppressWarnings("null")
	@Override
	public Collection<FieldDefinition> getDefinedFields(final @Nullable String typeId) {
		return this.translator.getDefinedFields();
	}

	/**
	 * Translates the requested keys to Jira field names before the request. Any non-OK status
	 * yields null instead of an exception, so callers treat the issue as absent.
	 */
	@Nullable
	Issue getIssue(final String issueKey, final Collection<String> keys) {
		final Collection<String> mappedKeys = this.translator.getMappedKeys(keys);
		final ClientResponse issueResponse = this.jiraConnector.getIssue(issueKey, mappedKeys);

		if (issueResponse.getStatus() == ClientResponse.Status.OK.getStatusCode()) {
			final Issue issue = issueResponse.getEntity(Issue.class);
			checkKeys(issue, mappedKeys);
			return issue;
		}
		return null;
	}

	/**
	 * Active only in debug mode. It logs every returned field that was not among the requested
	 * names, and does nothing when the response has no fields map.
	 */
	private void checkKeys(final Issue issue, final Collection<String> keys) {
		if (DEBUG) {
			final Map<String, ? extends Object> fieldsMap = issue.getFields();
			if (fieldsMap != null) {
				Collection<String> fields = new HashSet<>(fieldsMap.keySet());
				fields.removeAll(keys);
				if (!fields.isEmpty()) {
					log.error("Jira returned unexpected fields: " + fields);
				}
			}
		}
	}

	/**
	 * Issues are fetched with one request per key, in the order of ids. Keys whose lookup fails
	 * are skipped, so the result can be shorter than ids.
	 */
	@Override
	@NotNull
	public Collection<TransferItem> getItems(@NotNull final Collection<String> ids, @NotNull final Collection<String> keys) {
		final ArrayList<TransferItem> allTransferItems = new ArrayList<>();
		for (final String issueKey : ids) {
			final Issue foundIssue = getIssue(issueKey, keys);
			if (foundIssue != null) {
				final TransferItem transferItem = this.translator.issueToTransferItem(foundIssue, keys);
				fillAttachments(transferItem);
				allTransferItems.add(transferItem);
			}
		}
		return allTransferItems;
	}

	/**
	 * Swaps the JiraAttachment entries under attachments for Attachment objects holding a content
	 * stream, with one download per attachment. A non-OK download throws SynchronizationException
	 * and aborts the whole getItems call.
	 */
	private void fillAttachments(@NotNull final TransferItem transferItem) {
		@SuppressWarnings("unchecked")
		final Collection<JiraAttachment> attachments = (Collection<JiraAttachment>) transferItem.getValue("attachments");
		if (attachments != null) {
			final Collection<Attachment> withContent = new ArrayList<>(attachments.size());
			for (final JiraAttachment attachment : attachments) {
				final Attachment updatedAttachment = new Attachment(attachment.getFileName(), this.jiraConnector.loadAttachmentContent(attachment.getId()));
				withContent.add(updatedAttachment);
			}
			transferItem.put("attachments", withContent);
		}
	}

	/**
	 * Runs the paged search for every issue key matching the scope query, then loads each issue
	 * separately through getItems.
	 */
	@Override
	@NotNull
	public Collection<TransferItem> getScopeItems(@NotNull final Collection<String> keys) {
		final Collection<String> issueKeys = this.jiraConnector.searchIssues(this.itemsJql);
		return getItems(issueKeys, keys);
	}

	/**
	 * Finds the project key based on a key or name 
	 * @return the project key or throws an error
	 */
	@NotNull
	public String findProjectKey(@Nullable final String projectKeyOrName) {
		// Each project is compared by key first and then by name, both ignoring case, and the
		// first match wins. The stored key is returned, so abc matching key ABC gives ABC. A null
		// or empty input matches nothing and is reported as projectNotSet after the loop. A non-OK
		// listing reports its status and body.
		ClientResponse response = null;
		String foundProjectId = null;
		try {
			response = this.jiraConnector.getProject();
			if (response.getStatus() == ClientResponse.Status.OK.getStatusCode()) {
				// load the projects
				@SuppressWarnings("unchecked") final List<HashMap<String, Object>> myProject = response.getEntity(ArrayList.class);
				for (HashMap<String, Object> project : myProject) {
					// try to find the project based on key
					if (project.get("key").toString().equalsIgnoreCase(projectKeyOrName)) {
						foundProjectId = (String) project.get("key");
						break;
					}
					// try to find the project based on name
					if (project.get("name").toString().equalsIgnoreCase(projectKeyOrName)) {
						foundProjectId = (String) project.get("key");
						break;
					}
				}
				// raise error or return the found project
				if (projectKeyOrName == null || projectKeyOrName.isEmpty()) {
					throw new SynchronizationException(Localization.getString("synchronizer.jira.projectNotSet"));
				} else if (foundProjectId == null) {
					throw new SynchronizationException(Localization.getString("synchronizer.jira.unknownProject", new String[] { projectKeyOrName }));
				}
			} else {
				// unable to load list of known projects
				throw new SynchronizationException(Localization.getString("synchronizer.jira.findProjectError", new String[] { String.valueOf(response.getStatus()) + " " + response.getEntity(String.class) }));
			}
		} catch (ClientHandlerException e) {
			// A transport failure is logged with its cause before being rethrown as a localized
			// SynchronizationException.
			log.error("Unexpected error loading project.", e);
			throw new SynchronizationException(Localization.getString("synchronizer.jira.findProjectError", new String[] { e.getLocalizedMessage() }));
		}
		return foundProjectId;
	}

	/**
	 * {@link ClientResponse#getStatus()} 204 No Content success status
	 * @return null if success or an error string or the content
	 */
	@Nullable
	static String checkResponse(@NotNull final ClientResponse response) {
		// Only 200, 201 and 204 count as success. Anything else returns a newline, the status and
		// the response body, for example Status 404: followed by the body.
		if (response.getStatus() != 204 && response.getStatus() != 201 && response.getStatus() != 200) {
			return "\nStatus " + response.getStatus() + ": " + response.getEntity(String.class);
		}
		return null;
	}

	@Override
	@NotNull
	public List<UpdateResult> update(@NotNull final List<TransferItem> items) {
		// Items with a null id are created and all others are updated. The result list holds one
		// entry per item, in input order.
		final List<UpdateResult> allResults = new ArrayList<>(items.size());
		for (final TransferItem transferItem : items) {
			if (transferItem.getId() == null) {
				allResults.add(this.createHelper.transfer(transferItem));
			} else {
				allResults.add(this.updateHelper.transfer(transferItem));
			}
		}
		return allResults;
	}

	@Override
	@NotNull
	public List<UpdateResult> delete(@NotNull final List<String> ids) {
		final List<UpdateResult> allResults = new ArrayList<>(ids.size());
		for (final String issueKey : ids) {
			// A null message from checkResponse marks the delete as successful.
			final UpdateResult updateResult = new UpdateResult(checkResponse(this.jiraConnector.deleteIssue(issueKey)));
			allResults.add(updateResult);
		}
		return allResults;
	}

	@Override
	public String getAttachmentsURL() {
		return this.jiraConnector.getAttachmentsURL();
	}

	@Override
	public boolean isHierarchySupported() {
		return false;
	}

	@Override
	@NotNull
	public Collection<Option> getDefinedTypes() {
		// A non-OK status throws instead of giving an empty list. Each issue type's name serves as
		// both arguments of its Option.
		final ClientResponse response = this.jiraConnector.getIssueTypes();
		if (response.getStatus() != 200) {
			throw new SynchronizationException("Failed to load available issue types with status " + response.getStatus());
		}
		final IssueType[] types = response.getEntity(IssueType[].class);
		final Collection<Option> result = new ArrayList<>(types.length);
		for (IssueType issueType : types) {
			result.add(new Option(issueType.getName(), issueType.getName()));
		}

		return result;
	}

	@Override
	public String getContentScope() {
		return null;
	}

	@Override
	public boolean hasNonSynchronizableFields() {
		return false;
	}
}
