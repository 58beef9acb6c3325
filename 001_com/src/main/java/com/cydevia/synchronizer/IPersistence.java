package com.cydevia.synchronizer;

import org.jetbrains.annotations.NotNull;

/**
 * interface to the persistence framework.
 */
public interface IPersistence {

    /**
     * creates a new persistence operation with the given name.
     * 
     * @param name
     *            the name
     * @return persistence operation
     */
    @NotNull
    IPersistenceOperation createOperation(@NotNull String name);
}
