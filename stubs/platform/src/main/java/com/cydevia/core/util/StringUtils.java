/*
 * Stand-in of the Cydevia platform: string helpers.
 */
package com.cydevia.core.util;

import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtils {

    public static String getEmptyIfNullTrimmed(String s) {
        return s == null ? "" : s.trim();
    }

    public static String join(Collection<?> c, String separator) {
        return c.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static String removeSuffix(String s, String suffix) {
        return s != null && s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }
}
