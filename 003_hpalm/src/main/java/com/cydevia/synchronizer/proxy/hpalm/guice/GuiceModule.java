/*
 * Registers the HP ALM proxy and its format translators with Guice. ProxyBinder ties the "HP ALM"
 * contribution, its configuration and connection classes to HpAlmProxyFactory. Each installed
 * TranslatorModule links a source format key to a target format key through one translator class.
 * Memo and rich text are linked in both directions. Comments and test steps each get a path into
 * memo.
 */
package com.cydevia.synchronizer.proxy.hpalm.guice;

import com.google.inject.AbstractModule;
import com.cydevia.synchronizer.ProxyContribution;
import com.cydevia.synchronizer.model.TestSteps;
import com.cydevia.synchronizer.proxy.hpalm.HpAlmConnection;
import com.cydevia.synchronizer.proxy.hpalm.HpAlmProxyConfiguration;
import com.cydevia.synchronizer.proxy.hpalm.HpAlmProxyFactory;
import com.cydevia.synchronizer.proxy.hpalm.translators.CommentsToMemoTranslator;
import com.cydevia.synchronizer.proxy.hpalm.translators.HPTestStepsToCydeviaTestStepsTranslator;
import com.cydevia.synchronizer.proxy.hpalm.translators.MemoToRichTextTranslator;
import com.cydevia.synchronizer.proxy.hpalm.translators.RichTextToMemoTranslator;
import com.cydevia.synchronizer.proxy.hpalm.translators.RichTextUtils;
import com.cydevia.synchronizer.proxy.hpalm.translators.TestStepToMemoTranslator;
import com.cydevia.synchronizer.spi.ProxyBinder;
import com.cydevia.synchronizer.spi.translators.TranslatorModule;

public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        ProxyBinder.bindProxy(
                binder(),
                new ProxyContribution("HP ALM", //$NON-NLS-1$
                        HpAlmProxyConfiguration.class, HpAlmConnection.class),
                HpAlmProxyFactory.class);
        // The empty braces make an anonymous subclass, so the type argument is kept in that
        // subclass's generic superclass at runtime.
        install(new TranslatorModule<String>("hpalm:memo", "rich-text", //$NON-NLS-1$ //$NON-NLS-2$
                MemoToRichTextTranslator.class) {
        });

        install(new TranslatorModule<String>("rich-text", "hpalm:memo", //$NON-NLS-1$ //$NON-NLS-2$
                RichTextToMemoTranslator.class) {
        });
        // Unlike the other installs, this one passes two extra boolean arguments to
        // TranslatorModule.
        install(new TranslatorModule<String>("comment", "hpalm:memo", //$NON-NLS-1$ //$NON-NLS-2$
                CommentsToMemoTranslator.class, true, false) {
        });
        install(new TranslatorModule<TestSteps>("hpalm:testSteps", "teststeps", //$NON-NLS-1$ //$NON-NLS-2$
                HPTestStepsToCydeviaTestStepsTranslator.class) {
        });
        install(new TranslatorModule<String>("teststeps", "hpalm:memo", //$NON-NLS-1$ //$NON-NLS-2$
                TestStepToMemoTranslator.class) {
        });
        // This is an untargetted binding: the injector knows the class itself and checks its
        // dependencies when the injector is built.
        bind(RichTextUtils.class);
    }
}
