/*
 * Keeps one file's content in memory as a byte array and presents it as a single-entry,
 * non-archive package whose only accepted path is filePath. Reads go through getData, which wraps
 * the current bytes in a new stream on each call. Writes either replace the bytes at once through
 * update, or go through updateEntry, which hands out a buffer whose bytes closeEntry then commits.
 * startUpdate, finishUpdate and close do nothing, so there is nothing to open or release around
 * these calls.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.synchronizer.proxy.reqif.IReqIfContentAccessor;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.AbstractPackageHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilePackageHandler extends AbstractPackageHandler
{
	@NotNull
	private final String filePath;
	/**
	 * Stays null until some data has been read; while null, getData and getContent return null.
	 */
	@Nullable
	private byte[] content;
	/**
	 * The buffer returned by updateEntry, held until closeEntry copies it into content; null when
	 * no entry is open.
	 */
	private ByteArrayOutputStream currentUpdate;

	public FilePackageHandler(@NotNull IReqIfContentAccessor contentAccessor, @NotNull String filePath) throws IOException
	{
		super(contentAccessor);

		// Reads the initial bytes from the inherited loadData before filePath is assigned; a null
		// stream leaves content null.
		updateContent(loadData());
		this.filePath = filePath;
	}

	private void updateContent(InputStream data) throws IOException
	{
		// A null stream keeps the previous content instead of clearing it.
		if (data != null)
		{
			content = StreamUtils.suckStreamThenClose(data);
		}
	}

	@Override
	public void startUpdate() throws IOException
	{
	}

	@Override
	public void finishUpdate() throws IOException
	{
	}

	@Override
	public void update(@NotNull String path, @NotNull InputStream data) throws IOException
	{
		checkPath(path);
		updateContent(data);
	}
	
	@Override
	@NotNull
	public OutputStream updateEntry(@NotNull String path) throws IOException
	{
		checkPath(path);
		
		// Calling updateEntry again before closeEntry replaces the buffer, so bytes written to the
		// earlier stream are never committed.
		currentUpdate = new ByteArrayOutputStream();
		return currentUpdate;
	}


	@Override
	@Nullable
	public InputStream getContent(@NotNull String path) throws IOException
	{
		checkPath(path);
		return getData();
	}

	@Override
	@NotNull
	public Collection<String> getFilePath()
	{
		return Collections.singleton(filePath);
	}

	@Override
	public void close() throws IOException
	{
	}

	@Override
	@Nullable
	public InputStream getData() throws FileNotFoundException
	{
		if (content == null)
		{
			return null;
		}
		// Each call returns a new stream positioned at the start, so callers can read the same
		// bytes independently.
		return new ByteArrayInputStream(content);
	}

	private void checkPath(@NotNull String path)
	{
		// The comparison is exact, so a path that differs only in case or separator is rejected.
		if (!path.equals(filePath))
		{
			throw new IllegalArgumentException("Can't work with " + path + " only path allowed is " + filePath);
		}
	}

	@Override
	public boolean isArchive()
	{
		return false;
	}

	@Override
	public void closeEntry() throws IOException
	{
		// closeEntry without a preceding updateEntry, or a second closeEntry for the same entry,
		// throws here.
		if (currentUpdate == null)
		{
			throw new IllegalStateException("No current update.");
		}
		
		this.content = currentUpdate.toByteArray();
		// Reset so that a repeated closeEntry fails rather than committing the same buffer again.
		currentUpdate = null;
	}
	
}
