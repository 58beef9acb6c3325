/*
 * Wires the ReqIF proxy into Guice. It contributes the proxy under the name "ReqIF" with
 * ReqIfConfiguration and ReqIfProxyFactory, binds the exchange service and repository
 * implementations, and obtains IAuthenticationSource through a HiveMind provider. It installs four
 * translator modules for integer and float values, declares the post-processing action set, and
 * binds two package handler factories that are told apart by a name qualifier.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.cydevia.platform.guice.internal.hivemind.HiveMindProvider;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.synchronizer.IPostProcessingActionFactory;
import com.cydevia.synchronizer.ProxyContribution;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.reqif.IReqIfExchangeService;
import com.cydevia.synchronizer.proxy.reqif.IReqIfRepository;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandlerFactory;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.LazyPackageHandlerFactory;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.PackageHandlerFactory;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.FloatToStringTranslator;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.IntegerToStringTranslator;
import com.cydevia.synchronizer.spi.ProxyBinder;
import com.cydevia.synchronizer.spi.translators.PassThroughTranslator;
import com.cydevia.synchronizer.spi.translators.TranslatorModule;

public class GuiceModule extends AbstractModule
{
	@Override
	protected void configure()
	{
		ProxyBinder.bindProxy(binder(), new ProxyContribution("ReqIF", ReqIfConfiguration.class, null),
                ReqIfProxyFactory.class);

		// The exchange service is shared as one instance per injector, while the repository has no
		// scope, so Guice creates a new one for each injection.
		bind(IReqIfExchangeService.class).to(ReqIfExchangeService.class).in(Singleton.class);
		bind(IReqIfRepository.class).to(ReqIfRepository.class);
		
		bind(IAuthenticationSource.class)
		.toProvider(new HiveMindProvider<IAuthenticationSource>(IAuthenticationSource.class));
		
		// Each module pairs two type names with a translator class; the same-name pairs use
		// PassThroughTranslator and the pairs toward string use dedicated translators. The empty
		// braces create anonymous subclasses rather than plain TranslatorModule instances.
		install(new TranslatorModule<Object>("integer", "integer", PassThroughTranslator.class) {
		});
		install(new TranslatorModule<Object>("float", "float", PassThroughTranslator.class) {
		});
		install(new TranslatorModule<String>("integer", "string", IntegerToStringTranslator.class) {
		});
		install(new TranslatorModule<String>("float", "string", FloatToStringTranslator.class) {
		});
		
		// Declaring the set binder without adding elements still makes an injectable Set of
		// IPostProcessingActionFactory available; it is empty unless other modules contribute to
		// it.
		Multibinder.newSetBinder(binder(), IPostProcessingActionFactory.class);
		// Both bindings can coexist because this one is keyed with @Named("primary"); plain
		// injection of IPackageHandlerFactory receives LazyPackageHandlerFactory.
		bind(IPackageHandlerFactory.class)
		.annotatedWith(Names.named("primary")).to(PackageHandlerFactory.class);
		bind(IPackageHandlerFactory.class)
		.to(LazyPackageHandlerFactory.class);

	}
	
}
