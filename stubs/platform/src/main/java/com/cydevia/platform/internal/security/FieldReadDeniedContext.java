/*
 * Stand-in of the Cydevia platform: a scope in which fields the user may not read
 * are reported instead of failing. The stand-in grants every read, so it has nothing to do.
 */
package com.cydevia.platform.internal.security;

public class FieldReadDeniedContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
