package com.cydevia.synchronizer;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * access to the persistence tables.
 */
public interface IPersistenceOperation {

    /**
     * gets the baseline provider.
     * 
     * @param leftProxyId
     *            the left proxy id
     * @param side
     *            the side
     * @return the baseline provider
     */
    @NotNull
    IBaselineProvider getBaselineProvider(@NotNull String leftProxyId, @NotNull String side);

    /**
     * gets the connection map.
     * 
     * @param leftProxyId
     *            the left proxy id
     * @param leftChildId
     *            the left id
     * @param sides
     *            the sides
     * @return the connection map
     */
    @NotNull
    IConnectionMap getConnectionMap(@NotNull String leftProxyId, @NotNull String leftChildId,
            @NotNull Collection<String> sides);

    /**
     * closes the persistence operation.
     */
    void close();
}
