package com.cydevia.synchronizer.model;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;

import java.security.PrivilegedAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A proxy that exposes its project and, when there is one, its document, and that runs actions
 * inside a transaction. Its result may be null.
 */
public interface ITransactionProxy extends IProxy {

    /**
     * @return document or null
     */
    @Nullable IModule getDocument();

    /**
     * @return Project object
     */
    @NotNull ITrackerProject getProject();

    /**
     * Do action in transaction
     *
     * @param <T> the type of the result
     * @param action to be performed
     * @return result of action
     */
    @Nullable <T> T doInTransaction(@NotNull PrivilegedAction<T> action);
}
