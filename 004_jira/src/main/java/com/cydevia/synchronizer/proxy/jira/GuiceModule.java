/*
 * Registers the Jira proxy and the value translators with Guice. bindProxy ties the "Jira"
 * contribution, with its configuration and connection classes, to JiraProxyFactory. Each install
 * pairs a source kind name with a target kind name and a translator class. Comments, rich text and
 * durations are each covered in both directions. Comments use collection translators, and the
 * other two use single-value ones.
 */
package com.cydevia.synchronizer.proxy.jira;

import com.google.inject.AbstractModule;
import com.cydevia.synchronizer.ProxyContribution;
import com.cydevia.synchronizer.model.Duration;
import com.cydevia.synchronizer.proxy.jira.model.JiraComment;
import com.cydevia.synchronizer.proxy.jira.translators.JiraToCydeviaCommentTranslator;
import com.cydevia.synchronizer.proxy.jira.translators.JiraToCydeviaDecriptionTranslator;
import com.cydevia.synchronizer.proxy.jira.translators.JiraToCydeviaDurationTranslator;
import com.cydevia.synchronizer.proxy.jira.translators.CydeviaToJiraCommentTranslator;
import com.cydevia.synchronizer.proxy.jira.translators.CydeviaToJiraDecriptionTranslator;
import com.cydevia.synchronizer.proxy.jira.translators.CydeviaToJiraDurationTranslator;
import com.cydevia.synchronizer.proxy.cydevia.model.Comment;
import com.cydevia.synchronizer.spi.ProxyBinder;
import com.cydevia.synchronizer.spi.translators.CollectionTranslatorModule;
import com.cydevia.synchronizer.spi.translators.TranslatorModule;

public class GuiceModule extends AbstractModule {

	@Override
	protected void configure() {
		ProxyBinder.bindProxy(binder(), new ProxyContribution("Jira", JiraProxyConfiguration.class, JiraConnection.class), JiraProxyFactory.class);
		install(new CollectionTranslatorModule<Comment>("jira:comment", "comment",
				JiraToCydeviaCommentTranslator.class) {
		});
		install(new CollectionTranslatorModule<JiraComment>("comment", "jira:comment",
				CydeviaToJiraCommentTranslator.class) {
		});
		install(new TranslatorModule<JiraRichText>("rich-text", "jira:rich-text",
				CydeviaToJiraDecriptionTranslator.class) {
		});
		install(new TranslatorModule<String>("jira:rich-text", "rich-text",
				JiraToCydeviaDecriptionTranslator.class) {
		});
		install(new TranslatorModule<Duration>("duration", "jira:duration",
				CydeviaToJiraDurationTranslator.class) {
		});
		install(new TranslatorModule<Duration>("jira:duration", "duration",
				JiraToCydeviaDurationTranslator.class) {
		});
	}

}
