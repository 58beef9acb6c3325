/*
 * Stand-in of the Cydevia platform: converter of embedded OLE pictures.
 */
package com.cydevia.ooxml.oleconverter;

public interface IOleConverter {

    ImageFormat getConvertedImageFormat();

    byte[] convertWmf(java.nio.ByteBuffer wmf, String reason) throws Exception;

    interface ImageFormat {
        String getFormatName();
    }
}
