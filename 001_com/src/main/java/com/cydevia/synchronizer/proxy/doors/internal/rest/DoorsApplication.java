/*
 * Sets up the Jersey REST application for DOORS connections. The constructor fills the command
 * processor and DOORS service from the global Guice injector. getSingletons then offers both as
 * @Context providers, so DoorsConnectionResource can take them as constructor arguments.
 */
package com.cydevia.synchronizer.proxy.doors.internal.rest;

import com.google.inject.Inject;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.synchronizer.proxy.doors.IDoorsService;
import com.cydevia.synchronizer.proxy.doors.internal.ICommandProcessor;
import com.sun.jersey.spi.inject.SingletonTypeInjectableProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;

/**
 * The REST application that exposes DOORS connections to Cydevia.
 * 
 */
public class DoorsApplication extends Application {

    @Inject
    private ICommandProcessor commandProcessor;

    @Inject
    private IDoorsService doorsService;

    /**
     * The fields must be filled before getSingletons reads them; without this call both providers
     * would hand out null.
     */
    public DoorsApplication() {
        // members are injected from the global Guice injector
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Override
    public Set<Class<?>> getClasses() {
        // Only the resource class is registered, so JAX-RS creates a new DoorsConnectionResource
        // for each request.
        return new HashSet<Class<?>>(Arrays.asList(DoorsConnectionResource.class));
    }

    public Set<Object> getSingletons() {
        return new HashSet<Object>(Arrays.asList(
                new SingletonTypeInjectableProvider<Context, ICommandProcessor>(ICommandProcessor.class, commandProcessor) {
                }, new SingletonTypeInjectableProvider<Context, IDoorsService>(IDoorsService.class, doorsService) {
                }));
    }

}
