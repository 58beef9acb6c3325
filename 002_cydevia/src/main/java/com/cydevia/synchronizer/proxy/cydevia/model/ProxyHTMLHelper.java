/*
 * Static string helpers that cut an element's start tag out of HTML, read a quoted attribute
 * value, and insert a new attribute before the closing bracket; the private constructor prevents
 * instances.
 */
package com.cydevia.synchronizer.proxy.cydevia.model;

public abstract class ProxyHTMLHelper {

	private ProxyHTMLHelper() {
	}

	public static String getElementDeclaration(String html, String elementName) {
		int indexOfElement = html.indexOf(elementName);
		if (indexOfElement != -1) {
			// Starts one character before the match so the opening '<' is kept; a match at index 0
			// throws StringIndexOutOfBoundsException.
			String sub1 = html.substring(indexOfElement - 1);
			int endOfSingleElem = sub1.indexOf(">");
			if (endOfSingleElem != -1) {
				return sub1.substring(0, endOfSingleElem + 1);
			}
		}
		// When the name or a later '>' is missing, the whole input comes back unchanged.
		return html;
	}

	public static String getAttributeValue(String htmlElement, String attribute) {
		if (htmlElement.contains(attribute)) {
			// The +2 skips '=' and the opening quote, so title="x" yields x.
			int indexOfAttribute = htmlElement.indexOf(attribute) + attribute.length() + 2;
			String att = htmlElement.substring(indexOfAttribute);
			int endIndex = att.indexOf("\"");
			return att.substring(0, endIndex);
		}
		return null;
	}

	public static String addAttribute(String element, String attribute, String value) {
		StringBuffer buffer = new StringBuffer(element);
		buffer.insert(buffer.length() - 1, new StringBuilder(" ").append(attribute).append("=\"").append(value).append("\"").toString());
		return buffer.toString();
	}
}
