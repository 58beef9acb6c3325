/*
 * Turns a raster image into an RTF document that holds a single picture. ImageIO decodes the
 * input, the image is drawn into an in-memory WMF through the wmfwriter2d library, and the
 * metafile bytes are written as hexadecimal text inside an RTF pict group. isImage is a separate
 * static check on the file extension and does not affect conversion.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.pietjonas.wmfwriter2d.WMF;
import com.pietjonas.wmfwriter2d.WMFGraphics;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;

/** Converts images to proper representation suitable for Word.*/
public class ImagesToRtf
{
	/**
	 * Extensions are stored lower-case and without the dot; the set cannot be modified.
	 */
	private static final Collection<String> IMAGE_EXTENSIONS = Collections
	        .unmodifiableCollection(new HashSet<String>(Arrays.asList("bmp", "gif", "jpg", "jpeg", "png")));

	public static boolean isImage(@NotNull String fileName)
	{
		// Lower-casing lets "Photo.PNG" match, while a name with no extension yields an empty
		// string and returns false.
		return IMAGE_EXTENSIONS.contains(FilenameUtils.getExtension(fileName).toLowerCase());
	}

	/**
	 * converts images to rtf -wmf file.
	 * @param input
	 * @param result
	 * @throws IOException
	 */
	public void convertToRtf(@NotNull InputStream input, @NotNull OutputStream result)
	        throws IOException
	{
		final BufferedImage image = ImageIO.read(input);
		// ImageIO.read returns null when no installed reader recognises the stream, so that case
		// is turned into an IOException.
		if (image == null)
		{
			throw new IOException("Unsupported or unreadable image format");
		}
		final int width = image.getWidth();
		final int height = image.getHeight();
		final InputStream wmfContent = loadWMF(image, width, height);
		writeRTF(result, width, height, wmfContent);

	}

	private void writeRTF(@NotNull OutputStream result, final int width, final int height,
			@NotNull final InputStream wmfContent) throws IOException
	{
		// No charset is given, so the platform default is used. Closing this writer at the end
		// also closes the caller's result stream.
		final OutputStreamWriter resultWriter = new OutputStreamWriter(result);
		resultWriter
				.write("{\\rtf1 {\\pict");
		// Both dimensions are multiplied by 20, so a 100×50 pixel image gives \picw2000\pich1000.
		resultWriter.append("\\wmetafile8").append("\\picw" + (width * 20)).append("\\pich" + (height * 20))
				.append("\n");

		writeImageContent(wmfContent, resultWriter);
		// The first brace closes the pict group and the second closes the rtf1 group opened above.
		resultWriter.append("}\n" + "}");
		resultWriter.flush();
		resultWriter.close();
	}

	private void writeImageContent(@NotNull final InputStream wmfContent, @NotNull final OutputStreamWriter resultWriter)
			throws IOException
	{
		int byteValue;
		int count = 0;
		// an I/O failure stops processing and is passed on to the caller
		while (true)
		{
			byteValue = wmfContent.read();
			if (byteValue == -1)
			{
				return;
			}
			// read returns 0 to 255, so the hex string has one or two digits; for example 10
			// becomes "a" and is padded to "0a".
			String hexStr = Integer.toHexString(byteValue);
			if (hexStr.length() == 1)
			{
				hexStr = "0" + hexStr;
			}

			// count tracks hex characters, so a newline follows every 64 characters, which is 32
			// source bytes.
			count += 2;
			resultWriter.append(hexStr);
			if (count == 64)
			{
				count = 0;
				resultWriter.append("\n");
			}
		}
	}

	private InputStream loadWMF(@NotNull final BufferedImage image, final int width, final int height)
			throws IOException
	{
		final WMF wmf = new WMF();
		final Graphics graphics = new WMFGraphics(wmf, width, height);
		// Drawn at the origin on a canvas that matches the image size; no image observer is
		// needed.
		graphics.drawImage(image, 0, 0, null);
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		wmf.writeWMF(buffer);
		// The whole metafile is held in memory before being written out as hex.
		return new ByteArrayInputStream(buffer.toByteArray());
	}

}
