package com.cydevia.synchronizer;

import com.cydevia.synchronizer.model.Side;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * the dependency interface to resolve dependent items.
 */
public interface IDependencyManager {

    /**
     * sets the current synchronization task.
     *
     * @param currentTask the current synchronization task
     */
    void setCurrentTask(@NotNull ISynchronizationTask currentTask);

    /**
     * tracks a dependency for the given id.
     *
     * @param side the source side of the dependency.
     * @param target the dependent id.
     */
    void trackDependency(@NotNull Side side, @NotNull String target);

    /**
     * resolves the dependency between the source id and the created target id.
     *
     * @param source the source id (the id in the source system)
     * @param target the target id (the id in the target system)
     */
    void resolve(@NotNull String source, @NotNull String target);

    /**
     * if the currently synchronized item has any dependencies that are resolved, then get them now.
     *
     * @param task the current synchronization task
     * @param id the id
     * @return if there are no dependencies for the current item, then an empty collection is returned. Otherwise the
     *         dependent and resolved ids are returned. The order of the returned ids is the same as the ids that have
     *         been tracked.
     */
    @NotNull
    Collection<String> getResolvedDependencies(@NotNull ISynchronizationTask task, @NotNull String id);
}
