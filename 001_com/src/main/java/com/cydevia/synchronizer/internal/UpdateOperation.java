/*
 * Immutable value object recording one update: the source item, the content written, and the
 * result returned. Because equals and hashCode compare all three fields, two operations with equal
 * parts behave as the same key in sets and maps.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.IUpdateOperation;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;

import org.jetbrains.annotations.NotNull;

public class UpdateOperation implements IUpdateOperation {

    @NotNull
    private final TransferItem sourceItem;

    @NotNull
    private final TransferItem updateContent;

    @NotNull
    private final UpdateResult updateResult;

    public UpdateOperation(TransferItem sourceItem, TransferItem updateContent, UpdateResult updateResult) {
        this.sourceItem = sourceItem;
        this.updateContent = updateContent;
        this.updateResult = updateResult;
    }

    @Override
    @NotNull
    public TransferItem getSourceItem() {
        return this.sourceItem;
    }

    @Override
    @NotNull
    public TransferItem getContent() {
        return this.updateContent;
    }

    @Override
    @NotNull
    public UpdateResult getResult() {
        return this.updateResult;
    }

    /**
     * Combines the three field hashes with the usual factor 31, a null field counting as 0; e.g.
     * hashes 1, 2 and 3 give 31*1+1=32, 31*32+2=994, 31*994+3=30817, with int overflow wrapping
     * silently.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.sourceItem == null) ? 0 : this.sourceItem.hashCode());
        result = prime * result + ((this.updateContent == null) ? 0 : this.updateContent.hashCode());
        result = prime * result + ((this.updateResult == null) ? 0 : this.updateResult.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass never equals an UpdateOperation,
        // which keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        UpdateOperation other = (UpdateOperation) obj;
        // Each field pair matches when both are null or when equals holds, mirroring the null
        // handling in hashCode so equal operations always get equal hash codes.
        if (this.sourceItem == null) {
            if (other.sourceItem != null)
                return false;
        } else if (!this.sourceItem.equals(other.sourceItem))
            return false;
        if (this.updateContent == null) {
            if (other.updateContent != null)
                return false;
        } else if (!this.updateContent.equals(other.updateContent))
            return false;
        if (this.updateResult == null) {
            if (other.updateResult != null)
                return false;
        } else if (!this.updateResult.equals(other.updateResult))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "UpdateOperation [sourceItem=" + this.sourceItem + ", updateContent=" + this.updateContent
                + ", updateResult=" + this.updateResult + "]";
    }

}
