/*
 * Presents the ISynchronizationContext operations as one shared object while keeping the real
 * state per thread: each method looks up the calling thread's SynchronizationContext and delegates
 * to it. Most methods go through getContext, which creates that context on first use, so a new
 * thread starts from a fresh context. Values set on one thread, such as the logger, connection map
 * or baseline provider, are not visible on another.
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

/**
 * Wraps a thread local synchronization context, creating it on first use within each thread.
 */
public class ThreadSynchronizationContext implements ISynchronizationContext {

    /**
     * Holds one SynchronizationContext per thread; only getContext stores into it.
     */
    private ThreadLocal<SynchronizationContext> localContext = new ThreadLocal<SynchronizationContext>();

    public ThreadSynchronizationContext() {
    }

    @Override
    @NotNull
    public IConnectionMap getConnectionMap() {
        return this.localContext.get().getConnectionMap();
    }

    @Override
    @NotNull
    public ILogger getLogger() {
        // Reads without creating a context, so logging from a thread that has none gets a new
        // Log4j adapter instead of allocating a context.
        final SynchronizationContext context = this.localContext.get();
        if (context == null) {
            return new Log4jLoggerAdapter();
        }
        return context.getLogger();
    }

    @Override
    @NotNull
    public IConflictLog getConflictLog() {
        return getContext().getConflictLog();
    }

    @NotNull
    private SynchronizationContext getContext() {
        // Creates and stores the context on the first call in a thread, so later calls on the same
        // thread reuse it.
        SynchronizationContext context = this.localContext.get();
        if (context == null) {
            context = new SynchronizationContext();
            this.localContext.set(context);
        }
        return context;
    }

    @Override
    public void setLogger(@Nullable ILogger logger) {
        getContext().setLogger(logger);
    }

    @Override
    public void setConnectionMap(@Nullable IConnectionMap connectionMap) {
        getContext().setConnectionMap(connectionMap);
    }

    @NotNull
    @Override
    public IBaselineProvider getBaselineProvider() {
        return getContext().getBaselineProvider();
    }

    @Override
    public void setBaselineProvider(@Nullable IBaselineProvider baselineProvider) {
        getContext().setBaselineProvider(baselineProvider);
    }

    @Nullable
    @Override
    public IDependencyManager getDependencyManager() {
        return getContext().getDependencyManager();
    }

    @Override
    public void currentItem(@Nullable String leftItemId, @Nullable String rightItemId) {
        getContext().currentItem(leftItemId, rightItemId);
    }

    @Override
    public void currentSystem(@NotNull String leftSystem, @NotNull String rightSystem) {
        getContext().currentSystem(leftSystem, rightSystem);
    }

    @Override
    public void currentTask(@NotNull ISynchronizationTask task) {
        getContext().currentTask(task);
    }

    @Override
    public void initializeDependencyManager() {
        // The dependency manager lives in the calling thread's context, so initializing it on one
        // thread does not affect getDependencyManager on another.
        getContext().initializeDependencyManager();
    }

    @Override
    public void releaseDependencyManager() {
        getContext().releaseDependencyManager();
    }

}
