package com.cydevia.synchronizer;

import com.cydevia.synchronizer.proxy.doors.IDoorsConnection;

import org.jetbrains.annotations.NotNull;

/**
 * interface to create exchange services from a doors connection.
 */
public interface IExchangeServiceFactory {

    /**
     * instantiates a new exchange service using doors.
     *
     * @param doorsConnection the doors connection
     * @return the exchange service
     */
    @NotNull
    IExchangeService create(@NotNull IDoorsConnection doorsConnection);
}
