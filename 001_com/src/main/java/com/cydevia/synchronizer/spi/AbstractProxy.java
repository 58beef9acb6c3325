/*
 * Supplies fallback behaviour for the IProxy operations, so a subclass only overrides what its
 * repository actually supports. The write operations, update and delete, never throw: each routes
 * through createErrorResults and returns one error UpdateResult per input, so callers always get a
 * result list as long as their request. The read operations return empty collections, null for the
 * optional scope and target names, and false for the capability flags. The filtered
 * getDefinedTypes delegates to the unfiltered overload, so overriding that one overload changes
 * both.
 */
package com.cydevia.synchronizer.spi;

import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides default implementation for most of the optional {@link IProxy} methods.<br>
 * Extending this class instead of implementing IProxy directly will make your
 * code less susceptible of being broken by additions to the IProxy API.
 */
public abstract class AbstractProxy implements IProxy {
    @Override
    @NotNull
    public List<UpdateResult> update(@NotNull List<TransferItem> items) {
        // Every item receives the same message, and an empty item list yields an empty result
        // list.
        return createErrorResults(items, "Unsupported operation: Update.");
    }

    @Override
    @NotNull
    public List<UpdateResult> delete(@NotNull List<String> ids) {
        return createErrorResults(ids, "Unsupported operation: Delete.");
    }

    /**
     * Results line up with inputs by position only, and the elements themselves are never read, so
     * null elements are allowed. For example, three ids give three UpdateResults that all carry
     * the same error text.
     */
    public List<UpdateResult> createErrorResults(List<?> values, String error) {
        List<UpdateResult> updateResults = new ArrayList<>(values.size());
        for (@SuppressWarnings("unused") Object o : values) {
            updateResults.add(new UpdateResult(error));
        }
        return updateResults;
    }

    @Override
    public void close() {
    }

    @Override
    @Nullable
    public String getContentScope() {
        return null;
    }

    @Override
    @NotNull
    public Collection<TransferItem> getItems(@NotNull Collection<String> ids, @NotNull Collection<String> keys) {
        return Collections.emptyList();
    }

    @Override
    @NotNull
    public Collection<TransferItem> getScopeItems(@NotNull Collection<String> keys) {
        return Collections.emptyList();
    }

    @Override
    @Nullable
    public Collection<FieldDefinition> getDefinedFields(@Nullable String typeId) {
        // Although the return is marked @Nullable, this default returns an empty collection rather
        // than null.
        return Collections.emptyList();
    }

    @Override
    public boolean isHierarchySupported() {
        return false;
    }

    @Override
    @NotNull
    public Collection<Option> getDefinedTypes() {
        return Collections.emptyList();
    }

    @Override
    @NotNull
    public Collection<Option> getDefinedTypes(@NotNull Collection<String> requiredTypes) {
        // The requiredTypes argument is ignored here, so the result is whatever the unfiltered
        // overload returns.
        return getDefinedTypes();
    }

    @Override
    public boolean hasNonSynchronizableFields() {
        return false;
    }

    @Override
    @Nullable
    public String getTargetName() {
        return null;
    }

}
