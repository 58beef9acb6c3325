/*
 * Stand-in of the Cydevia platform: the MIME types of the file extensions the platform previews.
 */
package com.cydevia.alm.tracker.internal.model;

import java.util.Map;

public class AttachmentBase {

    public static class SupportedPreviewFormat {

        private static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg",
                "image/jpeg", "gif", "image/gif", "bmp", "image/bmp", "svg", "image/svg+xml", "pdf", "application/pdf");

        /** @return the MIME type of the extension (without dot, any case), or null */
        public static String getMimeType(String extension) {
            return extension == null ? null : TYPES.get(extension.toLowerCase());
        }
    }
}
