/*
 * Guice module that registers the DOORS connector. It binds a proxy contribution, with its
 * configuration classes and DoorsProxyFactory, through ProxyBinder. It also installs an
 * assisted-inject factory that builds DoorsExchangeService instances and binds the named DOORS
 * repository.
 */
package com.cydevia.synchronizer.proxy.doors.internal;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;
import com.cydevia.core.config.Configuration;
import com.cydevia.synchronizer.IExchangeService;
import com.cydevia.synchronizer.IExchangeServiceFactory;
import com.cydevia.synchronizer.ProxyContribution;
import com.cydevia.synchronizer.proxy.InternalRepository;
import com.cydevia.synchronizer.proxy.doors.DoorsConnectionConfiguration;
import com.cydevia.synchronizer.proxy.doors.DoorsProxyConfiguration;
import com.cydevia.synchronizer.spi.ProxyBinder;

public class DoorsProxyModule extends AbstractModule {
    @Override
    protected void configure() {
        // The UI script path is set only when the configuration flag for DOORS connectors is on;
        // otherwise null is passed to the contribution.
        String pathToUi = null;
        if (Configuration.getInstance().ui().showDoorsInConnectors()) {
            pathToUi = "internal/ui.js";
        }
        ProxyBinder.bindProxy(
                binder(),
                new ProxyContribution("Doors", DoorsProxyConfiguration.class, 
                        DoorsConnectionConfiguration.class, pathToUi),
                DoorsProxyFactory.class);
        // IExchangeServiceFactory is generated by assisted injection, and its products are
        // DoorsExchangeService instances.
        install(new FactoryModuleBuilder().implement(IExchangeService.class, DoorsExchangeService.class).build(IExchangeServiceFactory.class));
        // Injection points that ask for InternalRepository with @Named("DoorsRepository") receive
        // DoorsRepository.
        bind(InternalRepository.class).annotatedWith(Names.named("DoorsRepository")).to(DoorsRepository.class);
    }
}
