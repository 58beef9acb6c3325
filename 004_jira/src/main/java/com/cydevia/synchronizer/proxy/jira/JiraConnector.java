package com.cydevia.synchronizer.proxy.jira;

import com.google.common.base.Joiner;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.proxy.jira.json.CreateMetaData;
import com.cydevia.synchronizer.proxy.jira.json.Issue;
import com.cydevia.synchronizer.proxy.jira.json.UpdateIssue;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.WebResource.Builder;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.core.util.Base64;
import com.sun.jersey.multipart.MultiPart;
import com.sun.jersey.multipart.MultiPartMediaTypes;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * REST client for one Jira server. Every request sends Basic authentication and JSON content and
 * accept types. Most methods return the raw ClientResponse and leave the status check to the
 * caller.
 */
public class JiraConnector {
	private static final String RELATIV_REST_URL = "rest/api/latest/";
	private int pageSize = 1000;
	@NotNull
	private final String user;
	@NotNull
	private final String password;
	@NotNull
	private final String serverUrl;
	@NotNull
	private final String attachmentsURL;
	@NotNull
	private final Client client;

	@NotNull
	private final WebResource attachmentResource;
	@NotNull
	private final WebResource baseResource;
	@NotNull
	private final WebResource fieldResource;
	@NotNull
	private final WebResource issueResource;
	@NotNull
	private final WebResource projectResource;
	@NotNull
	private final WebResource searchResource;
	@NotNull
	private final WebResource issueTypesResource;

	public JiraConnector(@NotNull final JiraConnection connection) {
		this.user = connection.getUser();
		this.password = connection.getPassword();
		this.serverUrl = connection.getServerUrl();
		this.attachmentsURL = adjustServerUrl(connection.getServerUrl()) + "secure/attachment/";

		final ClientConfig cc = new DefaultClientConfig();
		// POJO mapping lets beans such as UpdateIssue, SearchResult and plain Maps go to and from
		// JSON.
		cc.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
		// The beans carry Jackson 2 annotations, so Jackson 2 reads and writes them.
		cc.getSingletons().add(new Jackson2JsonProvider());
		this.client = Client.create(cc);
		// 60000 ms is a 60 second limit on opening the connection. No read timeout is set here.
		this.client.setConnectTimeout(60000);

		this.baseResource = this.client.resource(adjustServerUrl(this.serverUrl) + RELATIV_REST_URL);
		this.searchResource = this.baseResource.path("search");
		this.fieldResource = this.baseResource.path("field");
		this.issueResource = this.baseResource.path("issue");
		this.projectResource = this.baseResource.path("project");
		this.issueTypesResource = this.baseResource.path("issuetype");

		// Attachment content is downloaded from this web path, not from the REST API. Removal goes
		// through the REST "attachment" resource instead.
		this.attachmentResource = this.client.resource(adjustServerUrl(this.serverUrl) + "secure/attachment/");
	}

	@NotNull
	public JSONArray getFields() {
		final ClientResponse fieldResponse = prepareRequest(this.fieldResource).get(ClientResponse.class);
		return fieldResponse.getEntity(JSONArray.class);
	}

	/**
	 * @return localized human readable descriptions of the status 
	 * @see Localization for the current user
	 */
	public @Nullable String checkConnection() {
		// The result is null only on status 200. Any other status is turned into a localized
		// message.
		final WebResource permissionResource = this.baseResource.path("mypermissions");
		final ClientResponse permissionResponse;
		try {
			permissionResponse = prepareRequest(permissionResource, this.user, this.password).get(ClientResponse.class);
		} catch (ClientHandlerException e) {
			// Transport failures, such as an unreachable host, are reported as text instead of
			// being thrown.
			return e.getLocalizedMessage();
		}
		permissionResponse.close();
		if (permissionResponse.getStatus() == 200) {
			return null;
		} else if (permissionResponse.getStatus() == 401) {
			return Localization.getString("synchronizer.jira.invalidUserOrPassword");
		} else if (permissionResponse.getStatus() == 403) {
			return Localization.getString("synchronizer.jira.accessDenied");
		} else if (permissionResponse.getStatus() == 404) {
			// A 404 on the permissions resource means there is no Jira REST API at this URL.
			return Localization.getString("synchronizer.jira.notJira", new String[] { this.serverUrl });
		}
		return Localization.getString("synchronizer.jira.unexpectedResponse", new String[] { String.valueOf(permissionResponse.getStatus()) });
	}

	@NotNull
	private static String adjustServerUrl(@NotNull final String adaptServerURL) {
		// append slash if not set - for proper user entries
		return adaptServerURL.endsWith("/") ? adaptServerURL : adaptServerURL + "/";
	}

	/**
	 * @param id
	 * @return input stream to the attachment content
	 * @throws SynchronizationException on any not ok answer
	 */
	@NotNull
	public InputStream loadAttachmentContent(final String id) {
		// The id gets a trailing slash, giving ".../secure/attachment/<id>/".
		final WebResource attachmentContentResource = this.attachmentResource.path(id + "/");
		final ClientResponse response = prepareRequest(attachmentContentResource).get(ClientResponse.class);
		if (response.getStatus() != 200) {
			response.close();
			throw new SynchronizationException("Failed to load attachment content, received an error: " + response.toString());
		}
		return response.getEntity(InputStream.class);
	}

	/**
	 * adds an attachment to an issue
	 * @param issueKey
	 * @param multiPartInput
	 * @return the response
	 */
	@NotNull
	public ClientResponse addAttachment(@NotNull final String issueKey, @NotNull final MultiPart multiPartInput) {
		final WebResource attachmentResource = this.issueResource.path(issueKey).path("attachments");
		// Jira rejects multipart attachment uploads unless this X-Atlassian-Token header is
		// present.
		return prepareRequest(attachmentResource).type(MultiPartMediaTypes.createFormData()).header("X-Atlassian-Token", "nocheck").post(ClientResponse.class, multiPartInput);
	}

	/**
	 * remove an attachment 
	 * @param attachmentId the id to delete
	 * @return the response
	 */
	@NotNull
	public ClientResponse removeAttachment(@NotNull final String attachmentId) {
		return prepareRequest(this.baseResource.path("attachment").path(attachmentId)).delete(ClientResponse.class);
	}

	/**
	 * @return the URL used to access Jira attachments
	 */
	@NotNull
	public String getAttachmentsURL() {
		return this.attachmentsURL;
	}

	/**
	 * Adds a relation between 2 issues
	 * @param relationMap the post parameters
	 * @return the response
	 */
	public ClientResponse postRelation(@NotNull final Map<String, Object> relationMap) {
		return prepareRequest(this.baseResource.path("issueLink")).post(ClientResponse.class, relationMap);
	}

	/**
	 * removes a relation between 2 issues
	 * @param id The id of the relation
	 * @return the response
	 */
	@NotNull
	public ClientResponse removeRelation(final int id) {
		return prepareRequest(this.baseResource.path("issueLink").path(String.valueOf(id))).delete(ClientResponse.class);
	}

	/**
	 * Finds a ticket in Jira
	 * @param issueKey
	 * @param keys 
	 * @return the response
	 */
	@NotNull
	public ClientResponse getIssue(@NotNull final String issueKey, @NotNull final Collection<String> keys) {
		// Rendered field values are always requested. The "fields" filter is added only for a
		// non-empty key set, so an empty set returns every field.
		WebResource webResource = this.issueResource.path(issueKey).queryParam("expand", "renderedFields");
		if (!keys.isEmpty()) {
			webResource = webResource.queryParam("fields", Joiner.on(",").join(keys));
		}
		return prepareRequest(webResource).get(ClientResponse.class);
	}

	/**
	 * Searches Jira issues page by page
	 * @param jqlQuery The JQL based query
	 * @return the keys of the found issues
	 */
	@NotNull
	public Collection<String> searchIssues(@NotNull final String jqlQuery) {
		// The number of unique keys collected so far is the startAt offset of the next page. With
		// pageSize 1000, the first request uses startAt 0 and the second uses startAt equal to the
		// number of keys received, made only if the first page was not empty. A duplicate key would
		// leave the offset too small, so it aborts the search.
		final Collection<String> issueKeys = new HashSet<String>();
		boolean itemsRemaining = true;
		while (itemsRemaining) {
			final ClientResponse searchResponse = prepareRequest(this.searchResource.queryParam("jql", jqlQuery)
					.queryParam("fields", "key")
					.queryParam("startAt", String.valueOf(issueKeys.size()))
					.queryParam("maxResults", String.valueOf(this.pageSize))).get(ClientResponse.class);
			// The body is read as a SearchResult whatever the status. A null issue list ends the
			// loop.
			final SearchResult result = searchResponse.getEntity(SearchResult.class);
			final Collection<Issue> scopeItems = result.getIssues();
			if (scopeItems != null) {
				// Just in case we do have some incorrect implementation 
				for (final Issue issue : scopeItems) {
					final boolean isUnique = issueKeys.add(issue.getKey());
					if (!isUnique) {
						throw new SynchronizationException("Error retrieving data from Jira: Duplicate keys!");
					}
				}
			}
			// Only do another request if a non-empty page was returned
			itemsRemaining = scopeItems != null && !scopeItems.isEmpty();
		}
		return issueKeys;
	}

	/**
	 * creates a ticket in Jira
	 * @param issue The Jira UpdateIssue bean
	 * @return the response
	 */
	@NotNull
	public ClientResponse createIssue(@NotNull final UpdateIssue issue) {
		return prepareRequest(this.issueResource).post(ClientResponse.class, issue);
	}

	/**
	 * updates a ticket in Jira
	 * @param id the Jira issue id
	 * @param issue The Jira UpdateIssue bean
	 * @return the response
	 */
	@NotNull
	public ClientResponse updateIssue(@NotNull final String id, @NotNull final UpdateIssue issue) {
		return prepareRequest(this.issueResource.path(id)).put(ClientResponse.class, issue);
	}

	/**
	 * removes a Jira ticket
	 * @param issueKey the issue key
	 * @return the response
	 */
	@NotNull
	public ClientResponse deleteIssue(@NotNull final String issueKey) {
		return prepareRequest(this.issueResource.path(issueKey)).delete(ClientResponse.class);
	}

	/**
	 * Posts a comment to a Jira ticket
	 * @param issueKey the issue key
	 * @param commentMap the post parameters
	 * @return the response
	 */
	@NotNull
	public ClientResponse postComment(@NotNull final String issueKey, @NotNull final Map<String, Object> commentMap) {
		return prepareRequest(this.issueResource.path(issueKey).path("comment")).post(ClientResponse.class, commentMap);
	}

	/**
	 * Posts a work log to a Jira ticket
	 * @param id the Jira issue id
	 * @param workLog the work log parameters
	 * @return the response
	 */
	@NotNull
	public ClientResponse postWorklog(@NotNull final String id, @NotNull final Map<String, String> workLog) {
		// "adjustEstimate=leave" logs the work without changing the issue's remaining estimate.
		final WebResource workLogResource = this.issueResource.path(id).path("worklog").queryParam("adjustEstimate", "leave");
		return prepareRequest(workLogResource).post(ClientResponse.class, workLog);
	}

	/**
	 * Retrieves the list of projects.
	 * 
	 * @return the response
	 */
	@NotNull
	public ClientResponse getProject() {
		return prepareRequest(this.projectResource).get(ClientResponse.class);
	}

	/**
	 * @return this returns all Jira Issue types
	 */
	@NotNull
	public ClientResponse getIssueTypes() {
		return prepareRequest(this.issueTypesResource).get(ClientResponse.class);
	}

	/**
	 * Retrieves information about the available transitions for a given issue
	 * 
	 * @return the response
	 */
	@NotNull
	public ClientResponse getTransitions(@NotNull final String issueKey) {
		// Expanding "transitions.fields" includes the fields that each transition accepts.
		return prepareRequest(this.issueResource.path(issueKey).path("transitions").queryParam("expand", "transitions.fields")).get(ClientResponse.class);
	}

	/**
	 * Performs a transition for a given issue
	 * 
	 * @return the response
	 */
	@NotNull
	public ClientResponse performTransition(@NotNull final String issueKey, @NotNull final UpdateIssue update) {
		return prepareRequest(this.issueResource.path(issueKey).path("transitions")).post(ClientResponse.class, update);
	}

	/**
	 * Returns the meta data information to the given issueKey
	 * @return the response
	 */
	@NotNull
	public ClientResponse getEditMetadata(@NotNull final String issueKey) {
		return prepareRequest(this.issueResource.path(issueKey).path("editmeta")).get(ClientResponse.class);
	}

	/**
	 * Returns the meta data for the given project
	 * @param projectKey the remote project key
	 * @return the CreateMetaData object describing the remote create fields
	 * @throws UniformInterfaceException in case of wrong data or failures
	 */
	@NotNull
	public CreateMetaData getCreateMetadata(@NotNull final String projectKey) throws UniformInterfaceException {
		// This is a typed get, so Jersey throws UniformInterfaceException on an error status
		// instead of returning it.
		return prepareRequest(this.issueResource.path("createmeta").queryParam("projectKeys", projectKey).queryParam("expand", "projects.issuetypes.fields")).get(CreateMetaData.class);
	}

	@NotNull
	private Builder prepareRequest(@NotNull final WebResource resource) {
		return prepareRequest(resource, this.user, this.password);
	}

	@NotNull
	private Builder prepareRequest(@NotNull final WebResource resource, @NotNull final String user, @NotNull final String password) {
		// The credential is base64 of "user:password". For example, "a:b" becomes "Basic YTpi".
		return resource.header("Authorization", "Basic " + new String(Base64.encode(user + ":" + password))).type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON);
	}

	/**
	 * This is the maxResults of each search page, 1000 unless set. It must be positive for
	 * searchIssues to page correctly.
	 */
	public void setPageSize(final int pageSize) {
		this.pageSize = pageSize;
	}
}
