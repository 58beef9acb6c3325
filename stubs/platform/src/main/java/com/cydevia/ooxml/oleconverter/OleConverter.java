/*
 * Stand-in of the Cydevia platform: the OLE converter. Converting Windows metafiles
 * needs the platform's native renderer, which the stand-in does not have: convertWmf refuses, and
 * the callers fall back to their placeholder image.
 */
package com.cydevia.ooxml.oleconverter;

public abstract class OleConverter implements IOleConverter {

    private static final OleConverter INSTANCE = new OleConverter() {
    };

    public static OleConverter getInstance() {
        return INSTANCE;
    }

    @Override
    public ImageFormat getConvertedImageFormat() {
        return () -> "png";
    }

    @Override
    public byte[] convertWmf(java.nio.ByteBuffer wmf, String reason) throws Exception {
        throw new UnsupportedOperationException("No WMF renderer: " + reason);
    }
}
