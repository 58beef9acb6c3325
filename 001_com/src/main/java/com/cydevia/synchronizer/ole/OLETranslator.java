/*
 * Pulls a picture stored as hex text after an RTF pict control word out of an OLE object's text
 * stream and turns it into a raster image. findOleThumbnail scans the lines, takes the goal width
 * and height through getValueOf, and decodes hex data with hexStringToByteArray until a closing
 * brace. It then passes the bytes to convertImage, which calls the shared OleConverter and falls
 * back to a bundled placeholder picture when conversion fails. A stream without a complete
 * picture, or one that cannot be read, yields null.
 */
package com.cydevia.synchronizer.ole;

import com.cydevia.ooxml.oleconverter.IOleConverter;
import com.cydevia.ooxml.oleconverter.OleConverter;
import com.cydevia.synchronizer.ILogger;
import com.thoughtworks.xstream.converters.ConversionException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileWmfPart;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The OLETranslator tries to find a WMF picture in the object. If it cannot be converted, uses the unsupported_object.jpg resource.
 */
public final class OLETranslator implements IOleTransformer {
    /**
     * Goal sizes are in twips, and 15 twips make one pixel at 96 dpi, so multiplying by this turns
     * twips into pixels.
     */
    private static final double conversionRateToPixel = 1.0 / 15.0;

    @NotNull
    private final ILogger logger;

    public OLETranslator(@NotNull final ILogger logger) {
        this.logger = logger;
    }

    @Nullable
    @Override
    public OLEImage findOleThumbnail(@NotNull final InputStream in, @NotNull final String fileName) throws ConversionException {
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        boolean isWMF = false;
        // Stays true while the line saved right after pict is hex data that still has to be
        // written first; it is set false once that line is written or found to hold control words.
        boolean nextlinePicture = true;
        String nextLine = "";
        int width = 0;
        int height = 0;
        try {
            try {
                // Data lines are handled before the pict test, so the pict line itself is never
                // written as picture data.
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    if (isWMF) {
                        if (nextlinePicture) {
                            nextlinePicture = false;
                            // Writes the saved line once, ahead of the current line's data, so the
                            // bytes keep their order.
                            result.write(hexStringToByteArray(nextLine));
                        }
                        // Lines starting with a backslash are control words and are skipped; all
                        // other lines after pict are treated as hex picture data.
                        if (!line.startsWith("\\")) {
                            if (line.contains("}")) {
                                final int index = line.indexOf("}");
                                result.write(hexStringToByteArray(line.substring(0, index)));
                                // The brace closes the picture group, so the hex before it is the
                                // last data; the finally block still closes the reader on this
                                // return.
                                return convertImage(new OLEImage(result.toByteArray(), width, height, fileName));
                            }
                            result.write(hexStringToByteArray(line));
                        }
                    }
                    if (line.contains("pict")) {
                        // The following line is read here, so the loop never scans it itself; it
                        // holds either more control words or the first hex data.
                        nextLine = reader.readLine();
                        if (nextLine == null) {
                            return null;
                        }
                        isWMF = true;
                        // A backslash means the size words may continue on this line, so both
                        // lines are searched together and nothing is saved as data.
                        if (nextLine.contains("\\")) {
                            nextlinePicture = false;
                            final String lines = line + nextLine;
                            width = getValueOf(lines, "\\picwgoal");
                            height = getValueOf(lines, "\\pichgoal");
                        } else {
                            width = getValueOf(line, "\\picwgoal");
                            height = getValueOf(line, "\\pichgoal");
                        }
                    }
                }
            } finally {
                IOUtils.closeQuietly(reader);
            }
        } catch (final IOException e) {
            // A read failure is logged and ends in the same null result as a stream without a
            // picture.
            logger.error("Failed to convert image.", e);
        }
        return null;
    }

    @NotNull
    private OLEImage convertImage(@NotNull final OLEImage image) {
        final OLEImage newImage;
        try {
            final BinaryPart binaryPart = new MetafileWmfPart(new PartName("/partName.wmf"));
            binaryPart.setBinaryData(image.getData());
            final IOleConverter converter = OleConverter.getInstance();
            final byte[] img = converter.convertWmf(ByteBuffer.wrap(image.getData()), "Convert OLE thumbnail in ReqIF document");
            // The converter reports the format it produced, and its name becomes the extension,
            // for example "obj1" and "png" give "obj1.png".
            final String fileType = converter.getConvertedImageFormat().getFormatName();
            final String newName = image.getName() + "." + fileType;
            newImage = new OLEImage(img, image.getWidth(), image.getHeight(), newName);
        } catch (final Exception e) {
            logger.error("Failed to convert OLE thumbnail: " + e.getMessage());
            try {
                final InputStream is = OLETranslator.class.getResourceAsStream("unsupported_object.jpg");
                final byte[] data = IOUtils.toByteArray(is);
                is.close();
                // The placeholder always gets the fixed size of 553 by 261 pixels and a .jpg name.
                return new OLEImage(data, 553, 261, image.getName() + ".jpg");
            } catch (final IOException e1) {
                // If even the placeholder cannot be read, the unconverted picture bytes are
                // returned with their original name.
                return image;
            }
        }
        return newImage;
    }

    /**
     * Returns the number value for the given key in a line 'key[number]'.
     */
    private static int getValueOf(@NotNull final String line, @NotNull final String key) {
        int value = 0;
        // The key already starts with a backslash, so the extra escape makes the regex match a
        // literal backslash, the word and then any digits.
        final Pattern pattern = Pattern.compile("\\" + key + "(\\d*)");
        final Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            // No match leaves the value at 0; a key with no digits after it gives an empty group,
            // which Integer.valueOf rejects with a NumberFormatException.
            value = Integer.valueOf(matcher.group(1));
        }
        // The product is cut toward zero, for example 1507 twips gives 100.47 and so 100 pixels.
        return (int) (value * conversionRateToPixel);
    }

    /**
     * Decodes each pair of hex digits into one byte, high digit first, in either case, for example
     * "4a0F" gives 0x4A and 0x0F; an empty string gives an empty array, and an odd length fails on
     * the missing last digit.
     */
    @NotNull
    public static byte[] hexStringToByteArray(@NotNull final String s) {
        final int len = s.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

}
