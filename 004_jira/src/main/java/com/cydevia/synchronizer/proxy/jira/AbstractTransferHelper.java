/*
 * Pushes one TransferItem to a Jira issue through the REST connector and collects every per-field
 * outcome in a single UpdateResult. transfer drives the flow: it sets aside the fields that have
 * their own requests, asks the subclass which of the remaining fields are editable, and translates
 * the item into an UpdateIssue. The subclass sends that issue through performTransfer. Only if
 * that request succeeds does it post comments, relations, attachments and the worklog, and then
 * run a status transition that works out its own set of editable fields. At the end, every field
 * that no step consumed is reported as an error.
 */
package com.cydevia.synchronizer.proxy.jira;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.model.Attachment;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.Duration;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.jira.json.Field;
import com.cydevia.synchronizer.proxy.jira.json.Issue;
import com.cydevia.synchronizer.proxy.jira.json.JiraRelation;
import com.cydevia.synchronizer.proxy.jira.json.Transition;
import com.cydevia.synchronizer.proxy.jira.json.Transitions;
import com.cydevia.synchronizer.proxy.jira.json.UpdateIssue;
import com.cydevia.synchronizer.proxy.jira.model.JiraComment;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.BodyPart;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.MultiPart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses fill in three abstract hooks: the editable-field lookup, the optional previous item,
 * and the actual create or update request. The constructor injects the shared references and never
 * changes them.
 */
public abstract class AbstractTransferHelper {

	@NotNull
	private final ILogger log;
	@NotNull
	protected final JiraProxyTranslator translator;
	@NotNull
	protected final JiraProxy jiraProxy;
	@NotNull
	protected final JiraConnector jiraConnector;

	public AbstractTransferHelper(@NotNull JiraProxy jiraProxy, @NotNull JiraConnector jiraConnector, @NotNull JiraProxyTranslator translator, @NotNull ILogger log) {
		this.jiraProxy = jiraProxy;
		this.jiraConnector = jiraConnector;
		this.translator = translator;
		this.log = log;
	}

	@NotNull
	public UpdateResult transfer(@NotNull TransferItem transferItem) {
		// This is a copy of the item's keys. Steps remove the keys they consume from it, and the
		// item's own map is left untouched.
		Collection<String> unprocessedFields = new HashSet<String>(transferItem.getValues().keySet());
		// Time spent, relations, attachments and comments are sent by separate calls after the
		// main request. They must never reach the editable-field check, and they must not be
		// reported as unknown.
		removeSpecialFields(unprocessedFields);

		Collection<String> editableFields = new ArrayList<String>();
		String error = loadEditableFields(transferItem, unprocessedFields, editableFields);
		// A failed lookup ends the transfer before any request is made. createErrorResult lets a
		// subclass return its own result type.
		if (error != null) {
			return createErrorResult(error);
		}
		// type is treated as editable whatever the lookup returned. It is handed to the translator
		// and taken out of the unprocessed set.
		editableFields.add("type");
		unprocessedFields.removeAll(editableFields);
		Map<String, String> conversionErrors = new HashMap<String, String>();
		// The previous state lets the translator and the worklog step work with differences. A
		// subclass may return null here, as CreateHelper does.
		TransferItem oldItem = loadOldItemIfRequired(transferItem);
		UpdateIssue issue = loadContent(transferItem, oldItem, conversionErrors, editableFields);
		UpdateResult result = doInitialTransfer(transferItem, editableFields, issue);
		// On failure the conversion errors are dropped and none of the follow-up steps run.
		// Comments, links, attachments, the worklog and status are touched only after a successful
		// main request.
		if (result.isFailed()) {
			return result;
		}
		addConversionErrors(conversionErrors, result);
		updateAdditionalAttributes(transferItem, oldItem, result);
		// Status is the last request. The fields it sent along with the transition are removed
		// from the unknown set.
		updateStatus(transferItem, oldItem, unprocessedFields, result);
		addUnknownFieldErrors(unprocessedFields, result);
		return result;
	}

	@NotNull
	protected UpdateResult createErrorResult(@NotNull String error) {
		return new UpdateResult(error);
	}

	/**
	 * Whatever remains was editable neither for the main request nor for the transition. The
	 * translator's label is used when the field is defined, so a field labelled Priority reads
	 * "Field [Priority] not updated - Not on screen or unknown."
	 */
	private void addUnknownFieldErrors(@NotNull Collection<String> unprocessedFields, @NotNull UpdateResult result) {
		for (String unprocessedField : unprocessedFields) {
			FieldDefinition fieldDefinition = this.translator.getDefinedFieldDefinition(unprocessedField);
			result.addError(unprocessedField, String.format("Field [%s] not updated - Not on screen or unknown.", fieldDefinition != null ? fieldDefinition.getLabel() : unprocessedField));
		}
	}

	private UpdateResult doInitialTransfer(@NotNull TransferItem transferItem, @NotNull Collection<String> editableFields, @NotNull UpdateIssue issue) {
		UpdateResult result;
		// getUpdate is dereferenced directly, while getFields is null-checked. When both are empty
		// there is nothing to send, so success is returned without a request.
		if (issue.getUpdate().isEmpty() && (issue.getFields() == null || issue.getFields().isEmpty())) {
			result = UpdateResult.success();
		} else {
			result = performUpdate(issue, transferItem, editableFields);
		}
		return result;
	}

	private void addConversionErrors(@NotNull Map<String, String> conversionErrors, @NotNull UpdateResult result) {
		for (Map.Entry<String, String> conversionError : conversionErrors.entrySet()) {
			result.addError(conversionError.getKey(), conversionError.getValue());
		}
	}

	private void updateStatus(@NotNull TransferItem transferItem, @Nullable TransferItem oldItem, @NotNull Collection<String> unprocessedFields, @NotNull UpdateResult result) {
		// A missing status skips the transition entirely. The cast requires that status is held as
		// a String.
		String status = (String) transferItem.getValue("status");
		if (status != null) {
			// The helper returns the field keys consumed by the transition, so those keys stop
			// counting as unknown.
			unprocessedFields.removeAll(updateStatus(transferItem, oldItem, status, result, unprocessedFields));
		}
	}

	private void removeSpecialFields(@NotNull Collection<String> unprocessedFields) {
		unprocessedFields.remove("timetracking.timeSpent");
		unprocessedFields.remove("relations");
		unprocessedFields.remove("attachments");
		unprocessedFields.remove("comments");
	}

	@Nullable
	protected abstract TransferItem loadOldItemIfRequired(@NotNull TransferItem transferItem);

	@NotNull
	private UpdateIssue loadContent(@NotNull TransferItem transferItem, @Nullable TransferItem oldItem, @NotNull Map<String, String> conversionErrors, @NotNull Collection<String> editableFields) {
		return translator.transferItemToIssue(transferItem, oldItem, editableFields, conversionErrors);
	}

	private UpdateResult performUpdate(UpdateIssue issue, TransferItem transferItem, Collection<String> fields) {
		// The Jackson dump is built only when debug logging is on. A serialisation failure is
		// logged and does not stop the request.
		if (log.isDebugEnabled()) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				log.debug(mapper.writeValueAsString(issue));
			} catch (Exception e) {
				log.error("Tracking issue content failed.", e);
			}
		}

		return performTransfer(issue, transferItem, fields);
	}

	/**
	 * The same message is recorded for each listed field. A null error does nothing, so a
	 * checkResponse result can be passed in directly.
	 */
	protected final void addFieldErrors(UpdateResult result, Collection<String> fields, String error) {
		if (error == null) {
			return;
		}

		for (String editableField : fields) {
			result.addError(editableField, error);
		}
	}

	@NotNull
	protected abstract UpdateResult performTransfer(@NotNull UpdateIssue issue, @NotNull TransferItem transferItem, @NotNull Collection<String> fields);

	/**
	 * @return If error occurred during loading an error string, null otherwise.
	 */
	@Nullable
	protected abstract String loadEditableFields(@NotNull TransferItem transferItem, @NotNull Collection<String> allFields, @NotNull Collection<String> editableFields);

	/**
	 * Each collection is handled only if the item holds it. Errors are recorded under that
	 * collection's key and do not stop the later steps.
	 */
	private void updateAdditionalAttributes(@NotNull TransferItem transferItem, TransferItem oldItem, UpdateResult result) {
		String id = transferItem.getId();

		@SuppressWarnings("unchecked")
		CollectionUpdate<JiraComment> comments = (CollectionUpdate<JiraComment>) transferItem.getValue("comments");
		if (comments != null) {
			// Only added comments are posted. The first failing post ends the loop, and its
			// message is the only one recorded.
			String addCommentResult = processComments(id, comments.getAdded());
			if (addCommentResult != null) {
				result.addError("comments", addCommentResult);
			}
		}

		@SuppressWarnings("unchecked")
		CollectionUpdate<Relation> relations = (CollectionUpdate<Relation>) transferItem.getValue("relations");
		if (relations != null) {
			processRelations(id, relations, result);
		}

		@SuppressWarnings("unchecked")
		CollectionUpdate<Attachment> attachments = (CollectionUpdate<Attachment>) transferItem.getValue("attachments");
		if (attachments != null) {
			UpdateResult addAttachmentResult = processAttachments(id, attachments);
			if (addAttachmentResult.hasError()) {
				result.addError("attachments", addAttachmentResult.getError());
			}
		}

		// This tests containsKey rather than the value, so a key mapped to null still triggers the
		// worklog step, with the new value counted as zero.
		if (transferItem.getValues().containsKey("timetracking.timeSpent")) {
			updateTimeSpent(transferItem, oldItem, result);
		}
	}

	/**
	 * Only the increase over the previous value is posted, as a new worklog. For example, new 90
	 * and old 60 posts 30, while new 60 and old 90 gives -30 and an error. Equal values post
	 * nothing, and with no old item the whole value is posted.
	 */
	private void updateTimeSpent(@NotNull TransferItem transferItem, @Nullable TransferItem oldItem, @NotNull UpdateResult result) {
		Duration timeSpent = (Duration) transferItem.getValue("timetracking.timeSpent");
		long timeSpentMinutes = timeSpent == null ? 0 : timeSpent.getAbsoluteDuration();

		Duration oldTimeSpent = oldItem == null ? null : (Duration) oldItem.getValue("timetracking.timeSpent");
		long additionalTimeSpent = oldTimeSpent == null ? timeSpentMinutes : timeSpentMinutes - oldTimeSpent.getAbsoluteDuration();

		Map<String, String> workLog = new HashMap<String, String>();
		workLog.put("timeSpent", String.valueOf(additionalTimeSpent));
		if (additionalTimeSpent > 0) {
			String addTimeSpentResult = JiraProxy.checkResponse(jiraConnector.postWorklog(transferItem.getId(), workLog));
			if (addTimeSpentResult != null) {
				result.addError("timetracking.timeSpent", addTimeSpentResult);
			}
		} else if (additionalTimeSpent < 0) {
			result.addError("timetracking.timeSpent", "Reducing time spent is not supported.");
		}
	}

	@NotNull
	private Collection<String> updateStatus(@NotNull TransferItem transferItem, @Nullable TransferItem oldItem, @NotNull String status, @NotNull UpdateResult result, @NotNull Collection<String> unprocessedFields) {
		ClientResponse response = jiraConnector.getTransitions(transferItem.getId());
		String error = JiraProxy.checkResponse(response);
		if (error == null) {
			Transition transition = findTransition(status, response);
			if (transition != null) {
				Map<String, String> conversionErrors = new HashMap<String, String>();
				// A transition screen has its own field metadata, so editability is checked
				// against it instead of reusing the main request's list.
				Collection<String> editableFields = loadEditableFields(unprocessedFields, transition.getFields());
				UpdateIssue updateIssue = loadContent(transferItem, oldItem, conversionErrors, editableFields);
				updateIssue.setTransition(new Transition(transition.getId()));
				ClientResponse transitionResponse = jiraConnector.performTransition(transferItem.getId(), updateIssue);
				String transitionError = JiraProxy.checkResponse(transitionResponse);
				if (transitionError != null) {
					result.addError("status", "Failed to perform transition: " + transitionError);
				}
				// status is added even when the transition failed, so it is not reported a second
				// time as unknown.
				editableFields.add("status");
				addConversionErrors(conversionErrors, result);
				return editableFields;
			} else if (status.equals(jiraProxy.getItems(Collections.singleton(transferItem.getId()), Collections.singleton("status")).iterator().next().getValue("status"))) {
				// no transition is needed when the issue is in that status already
				return Collections.singleton("status");
			} else {
				result.addError("status", String.format("No transition to '%s'.", status));
			}
		} else {
			result.addError("status", "Failed to load available transitions: " + error);
		}
		return Collections.emptyList();
	}

	/**
	 * An updated attachment is replaced by deleting the existing file of that name and uploading
	 * the new content. Removals run before the additions in each pair.
	 */
	private UpdateResult processAttachments(@NotNull String issueKey, @NotNull CollectionUpdate<Attachment> allAttachments) {
		UpdateResult result = UpdateResult.success();
		deleteAttachments(issueKey, result, allAttachments.getRemoved());
		addAttachments(issueKey, result, allAttachments.getAdded());
		deleteAttachments(issueKey, result, allAttachments.getUpdated());
		addAttachments(issueKey, result, allAttachments.getUpdated());
		return result;
	}

	/**
	 * Matching is by file name against the issue's current attachments, so every existing
	 * attachment with a matching name is deleted. A failure is recorded, and the loop goes on.
	 */
	private void deleteAttachments(@NotNull String issueKey, @NotNull UpdateResult result, @NotNull Collection<Attachment> removed) {
		if (removed.isEmpty()) {
			return;
		}
		Issue issue = jiraProxy.getIssue(issueKey, Collections.singleton("attachments"));

		@SuppressWarnings("unchecked")
		Collection<Map<String, Object>> foundAttachment = (Collection<Map<String, Object>>) issue.getFields().get("attachment");
		for (Map<String, Object> myAttachment : foundAttachment) {
			for (Attachment searchForAttachment : removed) {
				if (searchForAttachment.getFileName().equals(myAttachment.get("filename"))) {
					String removeAttachmentResult = JiraProxy.checkResponse(jiraConnector.removeAttachment((String) myAttachment.get("id")));
					if (removeAttachmentResult != null) {
						result.addError("attachments", "Failed to remove attachment " + removeAttachmentResult);
					}
				}
			}
		}
	}

	/**
	 * All added files go into one multipart request, each as a part named file. A failure is
	 * therefore reported once for the whole batch.
	 */
	private void addAttachments(@NotNull String issueKey, @NotNull UpdateResult result, @NotNull Collection<Attachment> added) {
		MultiPart multiPartInput = new MultiPart();
		if (added.isEmpty()) {
			return;
		}
		for (Attachment attachment : added) {
			// BODYPART: NAME
			BodyPart contentPart = new FormDataBodyPart("file", attachment.getContent(), MediaType.APPLICATION_OCTET_STREAM_TYPE);
			// BODYPART: CONTENT DISPOSITION
			FormDataContentDisposition.FormDataContentDispositionBuilder builder = FormDataContentDisposition.name("file");
			builder.size(attachment.getSize()).fileName(attachment.getFileName());
			contentPart.setContentDisposition(builder.build());
			// PART1: ADD BODYPART
			multiPartInput.bodyPart(contentPart);
		}
		ClientResponse addResponse = jiraConnector.addAttachment(issueKey, multiPartInput);
		String addResult = JiraProxy.checkResponse(addResponse);
		if (addResult != null) {
			result.addError("attachments", "Failed to add attachment " + addResult);
		}
	}

	@NotNull
	protected final Collection<String> loadEditableFields(@NotNull Collection<String> allFields, @NotNull Map<String, Field> fields) {
		Collection<String> editableFields = new ArrayList<String>();
		for (String key : allFields) {
			Field field = fields.get(translator.getJiraFieldId(key));
			if (field != null && field.isEditable()) {
				editableFields.add(key);
			}
		}
		return editableFields;
	}

	@Nullable
	private Transition findTransition(@NotNull String targetStatus, @NotNull ClientResponse response) {
		Transitions allTransitions = response.getEntity(Transitions.class);
		for (Transition transition : allTransitions.getTransitions()) {
			if (targetStatus.equals(transition.getTo().getName())) {
				return transition;
			}
		}
		return null;
	}

	/**
	 * Comments are posted in order. The method returns the first failure's message, or null once
	 * all are posted.
	 */
	private String processComments(@NotNull String id, @NotNull Collection<JiraComment> updateComments) {
		for (JiraComment comment : updateComments) {
			String result = postComment(id, comment);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Additions run before removals, and each step records its own errors.
	 */
	private void processRelations(@NotNull String issueKey, @NotNull CollectionUpdate<Relation> issuelinks, @NotNull UpdateResult result) {
		addRelations(issueKey, result, issuelinks.getAdded());
		deleteRelations(issueKey, result, issuelinks.getRemoved());
	}

	/**
	 * A relation is removed only if an equal one is among the issue's current links. Each matched
	 * entry is taken out of removedRelation through its iterator, so that collection must support
	 * removal and each requested relation is removed at most once.
	 */
	protected void deleteRelations(@NotNull String id, @NotNull UpdateResult result, @NotNull Collection<Relation> removedRelation) {
		if (removedRelation.isEmpty()) {
			return;
		}
		// Only links that currently exist on the issue are removed.
		final Issue issue = jiraProxy.getIssue(id, Collections.singleton("relations"));
		// Links are processed only when the field holds a collection; anything else leaves the
		// relations untouched.
		Object linksObj = issue.getFields().get("issuelinks");
		if (linksObj instanceof Collection) {
			@SuppressWarnings("unchecked")
			Collection<Object> links = (Collection<Object>) linksObj;
			for (Object link : links) {
				// Each link is converted with the flag set to true. A null result never matches.
				final JiraRelation relation = (JiraRelation) translator.convertToRelation(link, true);
				for (Iterator<Relation> iterator = removedRelation.iterator(); iterator.hasNext();) {
					Relation deleted = iterator.next();
					if (relation != null && relation.equals(deleted)) {
						iterator.remove();
						String removeRelationResult = JiraProxy.checkResponse(jiraConnector.removeRelation(relation.getId()));
						if (removeRelationResult != null) {
							result.addError("relations", removeRelationResult);
						}
					}
				}
			}
		}
	}

	/**
	 * Each relation is converted to a map tied to this issue and posted on its own. A failure is
	 * recorded, and the remaining relations are still posted.
	 */
	protected void addRelations(@NotNull String id, @NotNull UpdateResult result, @NotNull Collection<Relation> addedRelation) {
		if (addedRelation.isEmpty()) {
			return;
		}
		for (Relation addRelation : addedRelation) {
			String addRelationResult = JiraProxy.checkResponse(jiraConnector.postRelation(translator.relationToMap(id, addRelation)));
			if (addRelationResult != null) {
				result.addError("relations", addRelationResult);
			}
		}
	}

	@Nullable
	private String postComment(@NotNull String targetId, @NotNull JiraComment comment) {
		HashMap<String, Object> commentMap = new HashMap<String, Object>();
		commentMap.put("body", comment.getContent());
		return JiraProxy.checkResponse(jiraConnector.postComment(targetId, commentMap));
	}
}
