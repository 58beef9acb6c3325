package com.cydevia.synchronizer;

import com.cydevia.synchronizer.configuration.ISyncPair;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * action factory to create post processing actions.
 */
public interface IPostProcessingActionFactory {

    /**
     * create new actions for the given sync pair.
     *
     * @param syncPair the sync pair
     * @return the collection of new actions.
     */
    @NotNull
    Collection<IPostProcessingAction> createActions(@NotNull ISyncPair syncPair);
}
