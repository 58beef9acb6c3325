/*
 * Stand-in of the Cydevia platform: the OLE converter. The platform renders Windows metafiles into
 * pictures; the stand-in has no renderer, so it hands a metafile on as it is, in the "wmf" format.
 * Data that is not a metafile is refused, and the callers fall back to their placeholder image.
 */
package com.cydevia.ooxml.oleconverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class OleConverter implements IOleConverter {

    private static final OleConverter INSTANCE = new OleConverter() {
    };

    public static OleConverter getInstance() {
        return INSTANCE;
    }

    @Override
    public ImageFormat getConvertedImageFormat() {
        return () -> "wmf";
    }

    @Override
    public byte[] convertWmf(ByteBuffer wmf, String reason) throws Exception {
        ByteBuffer in = wmf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // a placeable metafile starts with its key, a plain one with type 1 or 2 and header size 9
        boolean metafile = in.remaining() >= 18 && (in.getInt(in.position()) == 0x9AC6CDD7
                || in.getShort(in.position()) <= 2 && in.getShort(in.position() + 2) == 9);
        if (!metafile) {
            throw new IllegalArgumentException("Not a Windows metafile: " + reason);
        }
        byte[] bytes = new byte[in.remaining()];
        in.get(bytes);
        return bytes;
    }
}
