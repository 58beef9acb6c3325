package com.cydevia.synchronizer;

import com.cydevia.synchronizer.model.IProxy;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * the post processing action.
 */
public interface IPostProcessingAction {

    /**
     * execute.
     *
     * @param task the task
     */
    void execute(@NotNull ISynchronizationTask task);

    /**
     * the additional keys left to synchronize.
     *
     * @param left the left proxy
     * @return the additional keys
     */
    @NotNull
    Collection<String> getAdditionalKeysLeft(@NotNull IProxy left);

    /**
     * the additional keys right to synchronize.
     *
     * @param right the right proxy
     * @return the additional keys
     */
    @NotNull
    Collection<String> getAdditionalKeysRight(@NotNull IProxy right);
}
