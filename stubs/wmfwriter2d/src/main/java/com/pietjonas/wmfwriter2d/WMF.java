/*
 * Stand-in for com.pietjonas.wmfwriter2d, not served by Maven Central: a Windows metafile.
 */
package com.pietjonas.wmfwriter2d;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A Windows metafile holding the picture drawn with a {@link WMFGraphics}: a standard metafile header (no
 * placeable header, as RTF expects), the window set to the picture's size, and one StretchDIB record with the
 * picture as a 24-bit bitmap.
 */
public class WMF {

    private BufferedImage picture;

    void setPicture(BufferedImage picture) {
        this.picture = picture;
    }

    public void writeWMF(OutputStream out) throws IOException {
        int width = picture == null ? 0 : picture.getWidth();
        int height = picture == null ? 0 : picture.getHeight();
        int rowSize = (width * 3 + 3) / 4 * 4;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        record(records, 0x0103, 8); // META_SETMAPMODE: MM_ANISOTROPIC
        record(records, 0x020B, 0, 0); // META_SETWINDOWORG: y, x
        record(records, 0x020C, height, width); // META_SETWINDOWEXT: height, width
        int stretchSize = (6 + 4 + 2 * 9 + 40 + rowSize * height) / 2;
        int32(records, stretchSize);
        int16(records, 0x0F43); // META_STRETCHDIB
        int32(records, 0x00CC0020); // SRCCOPY
        for (int value : new int[] {0, height, width, 0, 0, height, width, 0, 0}) {
            int16(records, value); // colour usage, source height, width, y, x, destination height, width, y, x
        }
        int32(records, 40); // BITMAPINFOHEADER
        int32(records, width);
        int32(records, height);
        int16(records, 1);
        int16(records, 24);
        int32(records, 0);
        int32(records, rowSize * height);
        for (int i = 0; i < 4; i++) {
            int32(records, 0);
        }
        byte[] row = new byte[rowSize];
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                row[x * 3] = (byte) rgb;
                row[x * 3 + 1] = (byte) (rgb >> 8);
                row[x * 3 + 2] = (byte) (rgb >> 16);
            }
            records.write(row);
        }
        record(records, 0x0000); // META_EOF
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int16(header, 1); // memory metafile
        int16(header, 9); // header size in words
        int16(header, 0x0300);
        int32(header, 9 + records.size() / 2);
        int16(header, 0); // objects
        int32(header, stretchSize); // largest record
        int16(header, 0);
        header.writeTo(out);
        records.writeTo(out);
    }

    private static void record(ByteArrayOutputStream out, int function, int... parameters) {
        int32(out, 3 + parameters.length);
        int16(out, function);
        for (int parameter : parameters) {
            int16(out, parameter);
        }
    }

    private static void int16(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        int16(out, value);
        int16(out, value >> 16);
    }
}
