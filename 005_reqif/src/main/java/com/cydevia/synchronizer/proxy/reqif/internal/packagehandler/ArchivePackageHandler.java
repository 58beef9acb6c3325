/*
 * Keeps a ZIP package in a temporary file and rewrites it through a second temporary file. The
 * constructor copies the accessor's content into the first file and opens it for reading.
 * startUpdate opens an output archive, update and updateEntry write new entries and record their
 * paths, and finishUpdate copies each untouched old entry, drops the old file and makes the new
 * one current. Calls must run startUpdate, then the writes, then finishUpdate; save then uploads
 * the current file and close deletes it.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.packagehandler;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.proxy.reqif.IReqIfContentAccessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArchivePackageHandler extends AbstractPackageHandler {
    @NotNull
    private final ILogger logger;

    /**
     * Reader over tempFile; both stay null when the accessor has no content, so getContent returns
     * null and getFilePath returns an empty list.
     */
    private ZipFile zipFile;
    private File tempFile;
    /**
     * Non-null only between startUpdate and finishUpdate; checkStarted uses it to enforce that
     * window.
     */
    private ZipArchiveOutputStream zipOut;

    @Nullable
    private File newTempFile;
    /**
     * Set by updateEntry and cleared by closeEntry, so closeEntry fails unless an entry was opened
     * first.
     */
    private ZipArchiveOutputStream currentUpdate;

    @NotNull
    private final Collection<String> updated = new HashSet<String>();

    public ArchivePackageHandler(@NotNull final IReqIfContentAccessor contentAccessor, @NotNull final ILogger logger) throws IOException {
        super(contentAccessor);
        this.logger = logger;

        final InputStream content = loadData();

        if (content != null) {
            this.tempFile = createTempFile();
            fillTempFile(content);
            // Entry names in the loaded package are decoded as cp437.
            this.zipFile = new ZipFile(this.tempFile, "cp437");
        }
    }

    private void fillTempFile(@NotNull final InputStream content) throws IOException {
        FileOutputStream output = new FileOutputStream(this.tempFile);
        try {
            IOUtils.copy(content, output);
        } finally {
            IOUtils.closeQuietly(output);
        }
    }

    @NotNull
    private File createTempFile() throws IOException {
        return File.createTempFile("reqif-package", ".zip");
    }

    @Override
    public void startUpdate() throws IOException {
        // A second start would replace the open output and its temp file, so it is refused.
        if (this.zipOut != null) {
            throw new IllegalStateException("Update already started");
        }
        this.newTempFile = createTempFile();
        this.zipOut = new ZipArchiveOutputStream(new FileOutputStream(this.newTempFile));
    }

    @Override
    public void finishUpdate() throws IOException {
        checkStarted();

        if (this.zipFile != null) {
            final Enumeration<? extends ZipArchiveEntry> entries = this.zipFile.getEntries();

            while (entries.hasMoreElements()) {
                final ZipArchiveEntry entry = entries.nextElement();

                if (!this.updated.contains(entry.getName())) {
                    // Only the name is carried over to a fresh entry; directory entries get no
                    // data, and file bytes are streamed from the old archive.
                    final ZipArchiveEntry entryCopy = new ZipArchiveEntry(entry.getName());

                    this.zipOut.putArchiveEntry(entryCopy);

                    if (!entry.isDirectory()) {
                        IOUtils.copy(this.zipFile.getInputStream(entry), this.zipOut);
                    }
                    this.zipOut.closeArchiveEntry();
                }
            }
            // Closes the old reader and deletes the old temp file once its surviving entries are
            // copied.
            close();
        }

        this.zipOut.close();

        // The new archive becomes current, so save and getContent now read it, and the cleared
        // state allows another startUpdate.
        this.tempFile = this.newTempFile;
        this.zipFile = new ZipFile(this.tempFile);

        this.newTempFile = null;
        this.zipOut = null;
        this.updated.clear();
    }

    @Override
    public void update(@NotNull final String path, @NotNull final InputStream data) throws IOException {
        checkStarted();

        final ZipArchiveEntry newEntry = new ZipArchiveEntry(path);
        this.zipOut.putArchiveEntry(newEntry);

        IOUtils.copy(data, this.zipOut);

        this.zipOut.closeArchiveEntry();
        this.updated.add(path);
    }

    @NotNull
    @Override
    public ZipArchiveOutputStream updateEntry(@NotNull final String path) throws IOException {
        checkStarted();

        final ZipArchiveEntry newEntry = new ZipArchiveEntry(path);
        this.zipOut.putArchiveEntry(newEntry);

        this.updated.add(path);
        // The returned stream is zipOut itself; callers write the entry's bytes and end it with
        // closeEntry, because closing the stream would close the whole archive output.
        this.currentUpdate = this.zipOut;

        return this.zipOut;
    }

    private void checkStarted() {
        if (this.zipOut == null) {
            throw new IllegalStateException("Update was not started.");
        }
    }

    @Nullable
    @Override
    public InputStream getContent(@NotNull final String path) throws IOException {
        if (this.zipFile == null) {
            return null;
        }

        // Looks up the path as given, then retries with backslashes, e.g. 'files/a.png' falls back
        // to 'files\a.png' for entries stored with Windows separators.
        ZipArchiveEntry entry = this.zipFile.getEntry(path);
        if (entry == null) {
            entry = this.zipFile.getEntry(path.replace("/", "\\"));
        }

        return entry == null ? null : this.zipFile.getInputStream(entry);
    }

    @NotNull
    @Override
    public Collection<String> getFilePath() {
        final Collection<String> result = new ArrayList<String>();
        if (this.zipFile == null) {
            return result;
        }

        final Enumeration<? extends ZipArchiveEntry> entries = this.zipFile.getEntries();

        while (entries.hasMoreElements()) {
            final ZipArchiveEntry attachmentEntry = entries.nextElement();

            if (!attachmentEntry.isDirectory()) {
                result.add(attachmentEntry.getName());
            }
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        if (this.zipFile != null) {
            this.zipFile.close();
        }

        if (this.tempFile != null) {
            delete(this.tempFile);
        }
    }

    private void delete(@NotNull final File file) {
        if (!file.delete()) {
            this.logger.error(new StringBuilder("Failed to delete temporary file ").append(file.getAbsolutePath()).toString());
        }
    }

    @NotNull
    @Override
    public InputStream getData() throws FileNotFoundException {
        // Each call opens a new stream on the current temp file, which the caller must close; save
        // does this.
        return new FileInputStream(this.tempFile);
    }

    @Override
    public boolean isArchive() {
        return true;
    }

    @Override
    public void closeEntry() throws IOException {
        if (this.currentUpdate == null) {
            throw new IllegalStateException("No updated entry!");
        }
        this.currentUpdate.closeArchiveEntry();
        this.currentUpdate = null;
    }
}
