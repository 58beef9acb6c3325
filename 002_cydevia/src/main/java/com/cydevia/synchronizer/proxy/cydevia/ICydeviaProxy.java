package com.cydevia.synchronizer.proxy.cydevia;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.synchronizer.model.ITransactionProxy;

import java.security.PrivilegedAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A transactional proxy that also exposes its project and, optionally, a document.
 */
public interface ICydeviaProxy extends ITransactionProxy {
    
    /**
     * Returns the document of this proxy, or null if there is none.
     */
    @Nullable
    IModule getDocument();
    
    /**
     * Never null, unlike the document.
     */
    @NotNull
    ITrackerProject getProject();
    
    /**
     * Executes an action in a transaction.
     * 
     * @param action the action to execute
     * @param <T> the type of the return value
     * @return the return value of the action
     */
    @Nullable
    <T> T doInTransaction(@NotNull PrivilegedAction<T> action);
}
