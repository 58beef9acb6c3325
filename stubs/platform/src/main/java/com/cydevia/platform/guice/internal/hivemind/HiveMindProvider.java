/*
 * Stand-in of the Cydevia platform: hands a registered platform service to Guice.
 */
package com.cydevia.platform.guice.internal.hivemind;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HiveMindProvider<T> implements com.google.inject.Provider<T> {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<Class<?>, Object>();

    private final Class<T> type;

    public HiveMindProvider(Class<T> type) {
        this.type = type;
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    @Override
    public T get() {
        T service = type.cast(SERVICES.get(type));
        if (service == null) {
            throw new IllegalStateException("No service registered for " + type.getName());
        }
        return service;
    }
}
