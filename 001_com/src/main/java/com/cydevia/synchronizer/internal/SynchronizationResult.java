/*
 * Collects the outcome of one synchronization run. Each create or update is recorded as an
 * operation and sorted into counters. The caller sets the unchanged and source item collections
 * alongside them. Only trackCreate and trackUpdate change the counters; hasErrors is derived from
 * the four error counters, and log writes a summary of them.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.ISynchronizationResult;
import com.cydevia.synchronizer.IUpdateOperation;
import com.cydevia.synchronizer.SynchronizationStatistics;
import com.cydevia.synchronizer.model.CreateResult;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class SynchronizationResult implements ISynchronizationResult, SynchronizationStatistics {
    @NotNull
    private final Collection<IUpdateOperation> updates = new ArrayList<>();
    /**
     * Starts as an immutable empty list, so callers must supply their own collection through
     * setUnchanged rather than adding to this one.
     */
    @NotNull
    private Collection<TransferItem> unchanged = Collections.emptyList();
    /**
     * Unlike unchanged, this starts as a mutable list.
     */
    @NotNull
    private Collection<TransferItem> sourceItems = new ArrayList<>();
    private int createdWithError;
    private int failedToCreate;
    private int updatedWithError;
    private int failedToUpdate;
    private int created;
    private int updated;
    private boolean hasWarnings;

    @Override
    @NotNull
    public Collection<IUpdateOperation> getUpdates() {
        return updates;
    }

    @Override
    @NotNull
    public Collection<TransferItem> getUnchanged() {
        return unchanged;
    }

    public void setUnchanged(@NotNull Collection<TransferItem> unchanged) {
        this.unchanged = unchanged;
    }

    public void trackCreate(@NotNull CreateResult createResult, @NotNull TransferItem sourceItem, @NotNull TransferItem createContent) {
        updates.add(new CreateOperation(sourceItem, createContent, createResult));
        // A missing created ID counts as a failed creation, whatever the error or warning flags
        // say. A result with an ID and an error counts in both created and createdWithError, so
        // created includes partly failed creations.
        if (createResult.getCreatedId() == null) {
            this.failedToCreate++;
        } else if (createResult.hasError()) {
            this.created++;
            this.createdWithError++;
        } else if (createResult.hasWarning()) {
            this.created++;
            this.hasWarnings = true;
        } else {
            this.created++;
        }
    }

    public void trackUpdate(@NotNull UpdateResult updateResult, @NotNull TransferItem sourceItem, @NotNull TransferItem updateContent) {
        updates.add(new UpdateOperation(sourceItem, updateContent, updateResult));
        // An error with no failed fields counts as a failed update. An error that lists failed
        // fields counts as a partial update, in both updated and updatedWithError. Warnings on
        // updates are not examined.
        if (updateResult.hasError()) {
            if (updateResult.getFailedFields().isEmpty()) {
                failedToUpdate++;
            } else {
                this.updated++;
                this.updatedWithError++;
            }
        } else {
            updated++;
        }
    }

    @Override
    public int getCreated() {
        return created;
    }

    @Override
    public int getCreatedWithError() {
        return createdWithError;
    }

    @Override
    public int getFailedToCreate() {
        return failedToCreate;
    }

    @Override
    public int getUpdated() {
        return updated;
    }

    @Override
    public int getUpdatedWithError() {
        return updatedWithError;
    }

    @Override
    public int getFailedToUpdate() {
        return failedToUpdate;
    }

    @Override
    public boolean hasErrors() {
        // Warnings never make this true; only failed or partly failed operations do.
        if (createdWithError > 0 || failedToCreate > 0 || updatedWithError > 0 || failedToUpdate > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasWarnings() {
        return hasWarnings;
    }

    @Override
    public void setHasWarnings() {
        // Lets other steps report a warning that was not recorded through trackCreate.
        this.hasWarnings = true;
    }

    public void log(@NotNull ILogger logger) {
        // Both totals are always logged at info level; each error counter is logged at warn level
        // only when it is non-zero, so a run without errors writes exactly two lines.
        logger.info("Total items created:\t" + this.getCreated());
        if (this.createdWithError > 0) {
            logger.warn("Items created with error:\t" + this.createdWithError);
        }
        if (this.failedToCreate > 0) {
            logger.warn("Failed to create:\t" + this.failedToCreate);
        }
        logger.info("Total items updated:\t" + this.getUpdated());
        if (this.updatedWithError > 0) {
            logger.warn("Items updated with error:\t" + this.updatedWithError);
        }
        if (this.failedToUpdate > 0) {
            logger.warn("Failed to update:\t" + this.failedToUpdate);
        }
    }

    @Override
    @NotNull
    public Collection<TransferItem> getSourceItems() {
        return sourceItems;
    }

    public void setSourceItems(@NotNull Collection<TransferItem> sourceItems) {
        this.sourceItems = sourceItems;
    }
}
