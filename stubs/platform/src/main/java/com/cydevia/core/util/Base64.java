/*
 * Stand-in of the Cydevia platform: Base64 helpers on java.util.Base64.
 */
package com.cydevia.core.util;

public class Base64 {

    /** Decodes the Base64 text read from the wrapped stream. */
    public static class InputStream extends java.io.FilterInputStream {
        public InputStream(java.io.InputStream in) {
            super(java.util.Base64.getMimeDecoder().wrap(in));
        }
    }

    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encode(bytes);
    }
}
