/*
 * Guice module that registers one translator implementation under a registry key built from the
 * source and target item types and their multi flags. configure builds an assisted-inject factory
 * for the translator and factory types the subclass supplies. It binds that factory under a name
 * equal to the key's string form, then adds the named factory to a map binder keyed by
 * TranslatorRegistry.Key, so many such modules can add entries to the same map.
 */
package com.cydevia.synchronizer.spi.translators;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;
import com.cydevia.synchronizer.mapping.ITranslator;
import com.cydevia.synchronizer.mapping.ITranslatorFactory;
import com.cydevia.synchronizer.mapping.TranslatorRegistry;

/**
 * Binds a translator factory for the given item types into the translator registry.
 */
public abstract class BaseTranslatorModule<R> extends AbstractModule {

    private final String sourceItemType;

    private final String targetItemType;


    private final Class<? extends ITranslator<R>> translatorClass;

    private final boolean sourceMulti;

    private final boolean targetMulti;


    public BaseTranslatorModule(String sourceItemType, String targetItemType, boolean sourceMulti, boolean targetMulti,
                                Class<? extends ITranslator<R>> translatorClass) {
        this.sourceItemType = sourceItemType;
        this.targetItemType = targetItemType;
        this.sourceMulti = sourceMulti;
        this.targetMulti = targetMulti;
        this.translatorClass = translatorClass;
    }

    protected abstract TypeLiteral<ITranslator<R>> getTranslatorType();

    protected abstract TypeLiteral<ITranslatorFactory<R>> getFactoryType();

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked", "serial" })
    protected void configure() {
        MapBinder<TranslatorRegistry.Key, ITranslatorFactory> translatorBinder
                = MapBinder.newMapBinder(binder(), TranslatorRegistry.Key.class, ITranslatorFactory.class);
        // The key's string form both names the factory binding and links the map entry to it, so
        // each key must be unique across all installed modules or Guice sees the same binding
        // twice.
        TranslatorRegistry.Key key = new TranslatorRegistry.Key(sourceItemType, targetItemType, sourceMulti, targetMulti);
        install(new FactoryModuleBuilder()
                .implement(getTranslatorType(), translatorClass)
                .build(Key.get(getFactoryType(), Names.named(key.toString()))));
        translatorBinder.addBinding(key).to(Key.get(getFactoryType(), Names.named(key.toString())));
    }

}
