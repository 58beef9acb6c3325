/*
 * Wires the Cydevia side of the synchronizer into Guice. ProxyBinder registers the proxy
 * contribution and its factory. The action factory interface is bound to its implementation, and
 * the action classes are gathered into a set. A translator is installed that turns string values
 * into hyperlink collection updates.
 */
package com.cydevia.synchronizer.proxy.cydevia.internal;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.cydevia.synchronizer.IAction;
import com.cydevia.synchronizer.ProxyContribution;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.proxy.cydevia.IActionFactory;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyFactory;
import com.cydevia.synchronizer.proxy.cydevia.internal.actions.ActionFactory;
import com.cydevia.synchronizer.proxy.cydevia.internal.actions.MoveToTrash;
import com.cydevia.synchronizer.proxy.cydevia.internal.actions.SetAttribute;
import com.cydevia.synchronizer.proxy.cydevia.model.Hyperlink;
import com.cydevia.synchronizer.proxy.cydevia.model.CydeviaDurationHelper;
import com.cydevia.synchronizer.spi.ProxyBinder;
import com.cydevia.synchronizer.spi.translators.TranslatorModule;

/**
 * Registers the Cydevia proxy with its factory, its actions and the hyperlink translator.
 */
public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        // The contribution pairs the name "Cydevia" with its configuration class, and
        // CydeviaProxyFactory is the factory that builds the proxy.
        ProxyBinder.bindProxy(binder(),
                new ProxyContribution("Cydevia", CydeviaProxyConfiguration.class, null), CydeviaProxyFactory.class);
        bind(CydeviaDurationHelper.class);
        bind(IActionFactory.class).to(ActionFactory.class);

        // The Multibinder collects action classes into an injectable Set<Class<? extends
        // IAction>>, so adding an action only takes another addBinding line below.
        Multibinder<Class<? extends IAction>> actionBinder = Multibinder.newSetBinder(binder(),
                new TypeLiteral<Class<? extends IAction>>() {
                });

        actionBinder.addBinding().toInstance(MoveToTrash.class);
        actionBinder.addBinding().toInstance(SetAttribute.class);

        // Registers HyperlinksTranslator for values going from the "string" type to the
        // "cydevia:hyperlink" type, with CollectionUpdate<Hyperlink> as its result type.
        install(new TranslatorModule<CollectionUpdate<Hyperlink>>("string", "cydevia:hyperlink",
                HyperlinksTranslator.class, false, true) {
        });
    }

}
