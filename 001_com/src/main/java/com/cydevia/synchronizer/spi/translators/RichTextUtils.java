/*
 * nameFromUrl returns the URL-decoded text after the attachment prefix, or null when the URL lacks
 * that prefix; a null url throws.
 */
package com.cydevia.synchronizer.spi.translators;

import com.cydevia.core.util.xml.HTMLHelper;

public class RichTextUtils {

    public static final String ATTACHMENT_PREFIX = "attachment:"; //$NON-NLS-1$

    public static String nameFromUrl(String url) {
        String name = null;
        if (url.startsWith(ATTACHMENT_PREFIX)) {
            name = url.substring(ATTACHMENT_PREFIX.length());
            name = HTMLHelper.decodeURLPart(name);
        }
        return name;
    }
}
