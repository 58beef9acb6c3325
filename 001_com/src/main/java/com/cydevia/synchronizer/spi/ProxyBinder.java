package com.cydevia.synchronizer.spi;

import com.google.inject.Binder;
import com.google.inject.multibindings.MapBinder;
import com.cydevia.synchronizer.ProxyContribution;
import com.cydevia.synchronizer.model.IProxyFactory;

/**
 * Convenience functions for binding external proxies to be used by the synchronized run
 */
public final class ProxyBinder {
    /**
     * Static helpers only; never instantiated.
     */
    private ProxyBinder() {
    }

    /**
     * Generates the required binding plumbing between a synchronized proxy contribution and a proxy factory.
     *
     * @param binder
     *            The binder to create bindings in.
     * @param contribution
     *            The contribution that is associated with the proxy.
     * @param factoryClass
     *            The class of the proxy factory.
     *
     * @see MapBinder
     */
    public static void bindProxy(Binder binder, ProxyContribution contribution, Class<? extends IProxyFactory> factoryClass) {
        // Creating the map binder first makes the factory map exist even if this is the only
        // contribution.
        MapBinder<ProxyContribution, IProxyFactory> mapBinder = prepareBinding(binder);
        // Contributions are map keys. Binding the same contribution twice makes map injection
        // fail, since duplicates are not permitted here.
        mapBinder.addBinding(contribution).to(factoryClass);
    }

    /**
     * If the specific proxies are defined lazily, call this method to ensure proper injection of proxy factories.<br>
     * Extenders should call this method to ensure the factory map is created although no factories have been introduced.
     *
     * @param binder
     *            - binder instance
     * @return factory map binding
     */
    public static MapBinder<ProxyContribution, IProxyFactory> prepareBinding(Binder binder) {
        // Calls with the same key and value types from any module contribute to one shared map, so
        // repeated calls are harmless.
        return MapBinder.newMapBinder(binder, ProxyContribution.class, IProxyFactory.class);
    }
}
