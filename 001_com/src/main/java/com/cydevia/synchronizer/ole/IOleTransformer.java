/*
 * Declares how an embedded OLE object stream becomes a thumbnail image; implementations return
 * null when no picture is found.
 */
package com.cydevia.synchronizer.ole;

import com.thoughtworks.xstream.converters.ConversionException;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IOleTransformer {
    @Nullable
    OLEImage findOleThumbnail(
            @NotNull final InputStream oleImage, @NotNull String nameHint) throws ConversionException;
}
