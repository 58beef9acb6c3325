/*
 * Stand-in of the Cydevia platform: the global injector, made by the host program from
 * the platform's module and the plug-in's modules.
 */
package com.cydevia.platform.guice.internal;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

public class GuicePlatform {

    private static volatile Injector globalInjector;

    public static Injector createGlobalInjector(Module... modules) {
        globalInjector = Guice.createInjector(modules);
        return globalInjector;
    }

    public static Injector getGlobalInjector() {
        if (globalInjector == null) {
            throw new IllegalStateException("The global injector is not created yet.");
        }
        return globalInjector;
    }
}
