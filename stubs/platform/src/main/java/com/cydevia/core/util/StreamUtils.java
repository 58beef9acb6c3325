/*
 * Stand-in of the Cydevia platform: stream helpers.
 */
package com.cydevia.core.util;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    public static byte[] suckStreamThenClose(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
