/*
 * Creates new Jira issues in one fixed project, using that project's create metadata to decide
 * which fields may be set. The constructor loads the metadata once and indexes it by issue type
 * name. Construction fails with a SynchronizationException when the request fails or the project
 * is not returned exactly once. For each transfer, the item's type selects its metadata,
 * performTransfer adds the project key and posts the issue, and the new key is written back into
 * the item. There is never a previous item, and results and errors come back as a CreateResult.
 */
package com.cydevia.synchronizer.proxy.jira;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.CreateResult;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.jira.json.CreateMetaData;
import com.cydevia.synchronizer.proxy.jira.json.CreateMetaDataIssueType;
import com.cydevia.synchronizer.proxy.jira.json.CreateMetaDataProject;
import com.cydevia.synchronizer.proxy.jira.json.Fields;
import com.cydevia.synchronizer.proxy.jira.json.Issue;
import com.cydevia.synchronizer.proxy.jira.json.UpdateIssue;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateHelper extends AbstractTransferHelper {

	@NotNull
	private final String projectKey;
	/**
	 * Maps each issue type name to its create-screen fields. It is filled only by the constructor,
	 * and a duplicate name overwrites the earlier entry.
	 */
	@NotNull
	private final Map<String, Fields> createMetadataMap = new HashMap<String, Fields>();

	public CreateHelper(@NotNull String projectKey, @NotNull JiraProxy jiraProxy, @NotNull JiraConnector jiraConnector, @NotNull JiraProxyTranslator translator, @NotNull ILogger log) {
		super(jiraProxy, jiraConnector, translator, log);
		this.projectKey = projectKey;
		loadCreateMetadata(projectKey);
	}

	private void loadCreateMetadata(@NotNull String projectKey) {
		try {
			final CreateMetaData createMetadata = jiraConnector.getCreateMetadata(projectKey);
			Collection<CreateMetaDataProject> projects = createMetadata.getProjects();
			// Exactly one project entry is required; zero or several count as not found.
			if (projects.size() == 1) {
				CreateMetaDataProject project = projects.iterator().next();
				Collection<CreateMetaDataIssueType> issuetypes = project.getIssuetypes();
				for (CreateMetaDataIssueType issueType : issuetypes) {
					this.createMetadataMap.put(issueType.getName(), issueType);
				}
			} else {
				throw new SynchronizationException(String.format("Create  metadata for project '%s' not found.", projectKey));
			}
		} catch (UniformInterfaceException e) {
			throw new SynchronizationException("Failed to load create metadata: " + e.getLocalizedMessage(), e);
		}
	}

	@NotNull
	@Override
	protected UpdateResult performTransfer(@NotNull UpdateIssue issue, @NotNull TransferItem transferItem, @NotNull Collection<String> updateFields) {
		// The project is added here, outside the translator, as an object whose key is the
		// configured project key.
		issue.getFields().put("project", Collections.singletonMap("key", projectKey));
		ClientResponse response = jiraConnector.createIssue(issue);
		CreateResult createResult = checkCreateResponse(transferItem.getValues(), response);
		// On failure the created id is null, so the item's id is set to null.
		transferItem.setId(createResult.getCreatedId());
		return createResult;
	}

	@NotNull
	private CreateResult checkCreateResponse(@NotNull Map<String, ? extends Object> checkIssue, @NotNull ClientResponse response) {
		// Both 201 and 204 count as created, and the key is read from the response body. Any other
		// status becomes an error such as "Status 400: " followed by the message the translator
		// adjusted against the sent values.
		if (response.getStatus() == 204 || response.getStatus() == 201) {
			Issue createdIssue = response.getEntity(Issue.class);
			return new CreateResult(createdIssue.getKey(), null);
		}
		return new CreateResult(null, "Status " + response.getStatus() + ": " + this.translator.fixErrorMessages(checkIssue, response.<String> getEntity(String.class)));
	}

	@Nullable
	@Override
	protected String loadEditableFields(@NotNull TransferItem transferItem, @NotNull Collection<String> allFields, @NotNull Collection<String> result) {
		String type = transferItem.getType();
		// The type must equal a metadata name exactly. An unknown type stops the transfer before
		// any request is made.
		Fields fields = this.createMetadataMap.get(type);
		if (fields == null) {
			return String.format("No create metadata for type '%s'.", type);
		}
		result.addAll(loadEditableFields(allFields, fields.getFields()));
		return null;
	}

	@Nullable
	@Override
	protected TransferItem loadOldItemIfRequired(@NotNull TransferItem transferItem) {
		// Nothing exists yet, so there is no previous state, and the worklog step posts the whole
		// time spent.
		return null;
	}

	@Override
	@NotNull
	protected UpdateResult createErrorResult(@NotNull String error) {
		return new CreateResult(null, error);
	}
}
