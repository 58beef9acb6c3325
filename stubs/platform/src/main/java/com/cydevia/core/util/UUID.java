/*
 * Stand-in of the Cydevia platform: random identifiers.
 */
package com.cydevia.core.util;

public class UUID {

    public static String nextUUID() {
        return java.util.UUID.randomUUID().toString();
    }
}
