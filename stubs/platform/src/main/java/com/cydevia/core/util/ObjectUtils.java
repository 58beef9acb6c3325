/*
 * Stand-in of the Cydevia platform: null-safe object helpers.
 */
package com.cydevia.core.util;

public class ObjectUtils {

    public static boolean equalsWithNull(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static <T> T notNull(T o) {
        if (o == null) {
            throw new NullPointerException();
        }
        return o;
    }
}
