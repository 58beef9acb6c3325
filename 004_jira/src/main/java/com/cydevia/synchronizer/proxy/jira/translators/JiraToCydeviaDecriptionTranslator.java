/*
 * Turns JIRA rendered HTML into a description string, rewriting attachment image sources into
 * attachment: references. The attachments URL is either passed in directly or read from a
 * JiraProxy, and both translate methods go through convert.
 */
package com.cydevia.synchronizer.proxy.jira.translators;

import com.google.inject.assistedinject.Assisted;
import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.proxy.jira.JiraProxy;
import com.cydevia.synchronizer.proxy.jira.JiraRichText;
import com.cydevia.synchronizer.spi.translators.TypesafeTranslator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class JiraToCydeviaDecriptionTranslator extends TypesafeTranslator<JiraRichText,String,String>{

    /**
     * Contains part of the URL to the attachments, depending on the JIRA installation.
     * Used to extract the file name from HTML link.
     */
    private final String attachmentsURL;

    /**
     * Constructs a translator.
     *
     * @param attachmentsURL part of the URL to the attachments, depending on the JIRA installation.
     */
    @Deprecated
    public JiraToCydeviaDecriptionTranslator(String attachmentsURL){
        super(JiraRichText.class, String.class);
        this.attachmentsURL = attachmentsURL;
    }

    @Inject
    public JiraToCydeviaDecriptionTranslator(@Assisted(value="fromProxy") IProxy fromProxy) {
        super(JiraRichText.class, String.class);
        // fromProxy must be a JiraProxy, or the cast throws ClassCastException.
        attachmentsURL = ((JiraProxy) fromProxy).getAttachmentsURL();
    }

    @Override
    public TranslationResult<String> translateUnidirectionalTypesafe(JiraRichText source, String target){
         return createUnidirectionalResult(convert(source), target);
    }

    @Override
    public TranslationResult<String> translateBidirectionalTypesafe(JiraRichText sourceBaseline, JiraRichText sourceValue,
                                                                    String targetBaseline, String targetValue) {
        // Only sourceValue is converted; the baseline and the target values pass through
        // unchanged.
        return createBidirectionalResult(sourceBaseline, sourceValue, convert(sourceValue), targetBaseline, targetValue);
    }

    private String convert(JiraRichText source){
	    String htmlText = null;
	    // Null input gives null; otherwise only getRendered() is read.
	    if(source != null){
	    	StringBuffer result = new StringBuffer();
	    	htmlText = source.getRendered();
	        // fixes the attachment link
	    	Pattern imagePattern = Pattern.compile("<img src=\""+attachmentsURL+"\\d+/\\d+_(.[^\"]+)\"");
	    	// With attachmentsURL "att/", <img src="att/12/34_pic.png" becomes <img
	    	// src="attachment:pic.png": both digit runs and the underscore are dropped, and the
	    	// group keeps the rest up to the quote.
	    	Matcher imageMatcher = imagePattern.matcher(htmlText);
	    	
	    	// Each match is replaced in turn, and the text between matches is copied into result.
	    	while ( imageMatcher.find() ) {
	    		imageMatcher.appendReplacement(result, "<img src=\"attachment:$1\"");
	    	}
	    	// appendTail copies the text after the last match; without it, the HTML that follows
	    	// would be lost.
	    	imageMatcher.appendTail(result);
	    	htmlText = result.toString();
	    }
        return htmlText;
    }
}
