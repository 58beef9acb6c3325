/*
 * Converts description strings into JIRA wiki text wrapped in JiraRichText, for both one-way and
 * baseline-aware translation. Each conversion builds a fresh HTML2JiraWikiConverter from the
 * source proxy, the test management service, the base URL and the context logger.
 */
package com.cydevia.synchronizer.proxy.jira.translators;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.core.util.StringUtils;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.proxy.jira.JiraRichText;
import com.cydevia.synchronizer.proxy.jira.translators.html2wiki.HTML2JiraWikiConverter;
import com.cydevia.synchronizer.proxy.cydevia.ICydeviaProxy;
import com.cydevia.synchronizer.spi.translators.TypesafeTranslator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CydeviaToJiraDecriptionTranslator extends TypesafeTranslator<String,JiraRichText,JiraRichText>{

	@NotNull
	private final ICydeviaProxy fromProxy;

	@NotNull
	private final ITestManagementService testManagementService;

	@NotNull
	private final String baseUrl;

	@NotNull
	private final ISynchronizationContext context;

	@Inject
	public CydeviaToJiraDecriptionTranslator(@Assisted(value = "fromProxy") @NotNull IProxy fromProxy,
			@NotNull ITestManagementService testManagementService, @NotNull ISynchronizationContext context){
		// Registers String as the source type and JiraRichText as the target type with the base
		// class.
		super(String.class, JiraRichText.class);
		// fromProxy must be an ICydeviaProxy, or the cast throws ClassCastException.
		this.fromProxy = (ICydeviaProxy) fromProxy;
		this.testManagementService = testManagementService;
		// The base.url system property must be set, because trim() on a missing property throws
		// NullPointerException; the trimmed value then goes through StringUtils.removeSuffix with
		// "/".
		this.baseUrl = StringUtils.removeSuffix(System.getProperty("base.url").trim(), "/");
		this.context = context;
	}

	@Override
	public TranslationResult<JiraRichText> translateUnidirectionalTypesafe(String source, JiraRichText target){
		return createUnidirectionalResult(convert(source), target);
	}

	@Override
	public TranslationResult<JiraRichText> translateBidirectionalTypesafe(String sourceBaseline, String sourceValue,
			JiraRichText targetBaseline, JiraRichText targetValue){
		// Only sourceValue is converted; the baseline and the target values are passed on
		// unchanged.
		return createBidirectionalResult(sourceBaseline, sourceValue, convert(sourceValue), targetBaseline, targetValue);
	}

	/**
	 * Null input gives null; otherwise a new converter is made for each call, and its output
	 * becomes the first JiraRichText argument, with null as the second.
	 */
	private JiraRichText convert(@Nullable String source){
		JiraRichText result = null;
		if(source != null){
			HTML2JiraWikiConverter conv =
					new HTML2JiraWikiConverter(fromProxy, testManagementService, baseUrl, context.getLogger());
			String res = conv.convert(source);
			result = new JiraRichText(res, null);
		}
		return result;
	}

}
