package com.cydevia.synchronizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class contains common configuration objects and data needed for synchronization
 * (for example Connection and Mapping configurations, baseline configuration).
 * It also holds the logger instance and the dependency manager.
 */
public interface ISynchronizationContext {

    /**
     * Never null; read once per run by tasks that need connections.
     */
    @NotNull
    IConnectionMap getConnectionMap();

    @NotNull
    ILogger getLogger();

    @NotNull
    IConflictLog getConflictLog();

    @NotNull
    IBaselineProvider getBaselineProvider();
    
    /**
     * Null until initializeDependencyManager is called; callers running tasks treat null after
     * initialization as an error.
     */
    @Nullable
    IDependencyManager getDependencyManager();

    void currentItem(@Nullable String itemID, @Nullable String itemName);

    void currentSystem(@NotNull String systemId, @NotNull String systemName);

    void currentTask(@NotNull ISynchronizationTask task);
    /**
     * Null clears the provider.
     */
    void setBaselineProvider(@Nullable IBaselineProvider config);

    void setConnectionMap(@Nullable IConnectionMap config);

    /**
     * Null clears the logger; multi-pair runs do this in a finally block after every run.
     */
    void setLogger(@Nullable ILogger logger);
    
    /**
     * Pair every call with releaseDependencyManager, even when tasks fail.
     */
    void initializeDependencyManager();
    void releaseDependencyManager();
}
