/*
 * Updates existing Jira issues as one implementation of the AbstractTransferHelper hooks: it reads
 * the editable fields from the issue's edit metadata, fetches the current values the translator
 * asks for, and sends the converted UpdateIssue. performTransfer always starts from a success
 * result and hands any HTTP error text to addFieldErrors for the included fields. Server error
 * messages pass through the translator's fixErrorMessages together with the item's values before
 * they are reported.
 */
package com.cydevia.synchronizer.proxy.jira;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.jira.json.Fields;
import com.cydevia.synchronizer.proxy.jira.json.Issue;
import com.cydevia.synchronizer.proxy.jira.json.UpdateIssue;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateHelper extends AbstractTransferHelper {

    public UpdateHelper(@NotNull JiraProxy jiraProxy, @NotNull JiraConnector jiraConnector, @NotNull JiraProxyTranslator translator, @NotNull ILogger log) {
        super(jiraProxy, jiraConnector, translator, log);
    }

    @Override
    protected @NotNull UpdateResult performTransfer(@NotNull UpdateIssue issue, @NotNull TransferItem transferItem, @NotNull Collection<String> includedFields) {
        // The item's id identifies the existing issue on the server.
        ClientResponse response = jiraConnector.updateIssue(transferItem.getId(), issue);
        String error = checkUpdateResponse(transferItem.getValues(), response);
        // The result starts out as a success; whether an error turns it into field errors is
        // decided by addFieldErrors.
        UpdateResult result = UpdateResult.success();
        addFieldErrors(result, includedFields, error);
        return result;
    }

    @Override
    protected @Nullable String loadEditableFields(@NotNull TransferItem transferItem, @NotNull Collection<String> allFields, @NotNull Collection<String> result) {
        ClientResponse response = jiraConnector.getEditMetadata(transferItem.getId());
        String error = JiraProxy.checkResponse(response);
        // The body is parsed only on success; on error the result collection is left untouched and
        // the error text is returned.
        if (error == null) {
            Fields fields = response.getEntity(Fields.class);
            result.addAll(loadEditableFields(allFields, fields.getFields()));
        }
        return error;
    }

    private @Nullable String checkUpdateResponse(@NotNull Map<String, ? extends Object> issueContent, @NotNull ClientResponse response) {
        // Statuses 200, 201 and 204 count as success; any other status, for example 400, gives
        // "Status 400: " followed by the translated response body.
        if (response.getStatus() != 204 && response.getStatus() != 201 && response.getStatus() != 200) {
            return "Status " + response.getStatus() + ": " + translator.fixErrorMessages(issueContent, response.getEntity(String.class));
        } else {
            return null;
        }
    }

    @Override
    protected @Nullable TransferItem loadOldItemIfRequired(@NotNull TransferItem transferItem) {
        TransferItem oldItem = null;
        Collection<String> requiredOldValues = translator.requiredOldValues(transferItem);
        // When the translator needs no old values, no request is made and null is returned, so the
        // converter works from the new item alone.
        if (!requiredOldValues.isEmpty()) {
            Issue oldIssue = jiraProxy.getIssue(transferItem.getId(), requiredOldValues);
            oldItem = translator.issueToTransferItem(oldIssue, requiredOldValues);
        }
        return oldItem;
    }

    @Override
    protected @NotNull UpdateResult createErrorResult(@NotNull String error) {
        return new UpdateResult(error);
    }
}
