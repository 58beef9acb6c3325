/*
 * Holds the collaborators that one synchronization run shares (connection map, logger, conflict
 * log, baseline provider and an optional dependency manager) and passes progress notifications on
 * to them. The connection map, conflict log and baseline provider are checked when read: their
 * getters throw IllegalStateException when unset rather than returning null. The conflict log is
 * built from the logger, so setLogger must be called with a non-null logger before currentItem.
 * The dependency manager exists between initializeDependencyManager and releaseDependencyManager,
 * and while it is absent it is simply not notified.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.IBaselineProvider;
import com.cydevia.synchronizer.IConflictLog;
import com.cydevia.synchronizer.IConnectionMap;
import com.cydevia.synchronizer.IDependencyManager;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.ISynchronizationTask;
import com.cydevia.synchronizer.spi.Log4jLoggerAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SynchronizationContext implements ISynchronizationContext {
    private IConnectionMap connectionMap;
    /**
     * Defaults to a Log4j adapter so getLogger works without setup, but no conflict log is built
     * from this default; only setLogger creates one.
     */
    private ILogger logger = new Log4jLoggerAdapter();
    protected IConflictLog conflictLog;
    private IBaselineProvider baselineProvider;
    private DependencyManager dependencyManager;

    @Override
    @NotNull
    public IConnectionMap getConnectionMap() {
        if (this.connectionMap == null) {
            throw new IllegalStateException("ConnectionMap has not been initialized.");
        }
        return this.connectionMap;
    }

    @Override
    @NotNull
    public ILogger getLogger() {
        return this.logger;
    }

    @Override
    @NotNull
    public IConflictLog getConflictLog() {
        if (this.conflictLog == null) {
            throw new IllegalStateException("ConflictLog has not been initialized.");
        }
        return this.conflictLog;
    }

    @Override
    public void setConnectionMap(@Nullable IConnectionMap connectionMap) {
        this.connectionMap = connectionMap;
    }

    @Override
    public void setLogger(@Nullable ILogger logger) {
        // Each call replaces the conflict log with a new one around the given logger; passing null
        // clears both, after which getConflictLog and currentItem throw.
        this.logger = logger;
        if (logger != null) {
            this.conflictLog = new ConflictLog(logger);
        } else {
            this.conflictLog = null;
        }
    }

    @Override
    @NotNull
    public IBaselineProvider getBaselineProvider() {
        if (this.baselineProvider == null) {
            throw new IllegalStateException("baselineProvider has not been initialized.");
        }
        return this.baselineProvider;
    }

    @Override
    public void setBaselineProvider(@Nullable IBaselineProvider baselineProvider) {
        this.baselineProvider = baselineProvider;
    }

    @Override
    @Nullable
    public IDependencyManager getDependencyManager() {
        return dependencyManager;
    }

    /**
     * Lets a caller supply a prepared manager instead of having initializeDependencyManager create
     * one.
     */
    public void setDependencyManager(@Nullable DependencyManager dependencyManager) {
        this.dependencyManager = dependencyManager;
    }

    @Override
    public void currentItem(@Nullable String leftItemId, @Nullable String rightItemId) {
        // Runs first and throws IllegalStateException when no conflict log exists, so the
        // dependency manager is not told about the item in that case.
        getConflictLog().current(leftItemId, rightItemId);
        if (dependencyManager != null) {
            dependencyManager.currentItem(leftItemId, rightItemId);
        }
    }

    @Override
    public void currentSystem(@NotNull String leftSystem, @NotNull String rightSystem) {
        if (dependencyManager != null) {
            dependencyManager.currentSystem(leftSystem, rightSystem);
        }
    }

    @Override
    public void currentTask(@NotNull ISynchronizationTask task) {
        if (dependencyManager != null) {
            dependencyManager.currentTask(task);
        }
    }

    @Override
    public void initializeDependencyManager() {
        // Each call replaces any existing manager with a new one bound to this context, so nothing
        // from an earlier manager is kept.
        this.dependencyManager = new DependencyManager(this);
    }

    @Override
    public void releaseDependencyManager() {
        // After this, the current* notifications reach only the conflict log and
        // getDependencyManager returns null.
        this.dependencyManager = null;
    }


}
