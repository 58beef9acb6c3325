/*
 * Holds the bytes, pixel width and height, and name of a thumbnail image; the array passed in is
 * stored as is and returned by getData, so changes to it show through.
 */
package com.cydevia.synchronizer.ole;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class OLEImage {
    @NotNull
    private final byte[] data;
    private final int width;
    private final int height;
    @NotNull
    private final String name;

    public OLEImage(@NotNull final byte[] data, final int width, final int height, @NotNull final String name) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    @NotNull
    public InputStream getImageData() {
        // Each call wraps the same array in a new stream, so callers can read the image from the
        // start again.
        return new ByteArrayInputStream(data);
    }

    @NotNull
    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Formats as name;width;height, for example "obj1.png;553;261".
        return name + ";" + width + ";" + height;
    }
}
