/*
 * Guice singleton that hands out the injected IPersistence and ISynchronizationContext, so code
 * resolving this class gets one shared instance holding both.
 */
package com.cydevia.synchronizer.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.cydevia.synchronizer.IPersistence;
import com.cydevia.synchronizer.ISynchronizationContext;

import org.jetbrains.annotations.NotNull;

@Singleton
public class SingletonContext {
    @NotNull
    private final IPersistence persistence;
    @NotNull
    private final ISynchronizationContext context;

    @Inject
    public SingletonContext(IPersistence persistence, ISynchronizationContext context) {
        this.persistence = persistence;
        this.context = context;
    }

    @NotNull
    public IPersistence getPersistence() {
        return this.persistence;
    }

    @NotNull
    public ISynchronizationContext getContext() {
        return this.context;
    }
}
