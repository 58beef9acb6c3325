package com.cydevia.synchronizer.proxy.reqif.internal.packagehandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides access to package handler data e.g. files in content.
 * Handle files in ONE ReqIFZ package.
 *
 */
public interface IPackageHandler {

    /**
     * Begins a batch of changes; update, updateEntry and finishUpdate expect it to have been
     * called.
     */
    void startUpdate() throws IOException;

    /**
     * Call to ensure, that all file already updated/ added will be stored
     */
    void finishUpdate() throws IOException;

    /**
     * Update specific path
     */
    void update(@NotNull String path, @NotNull InputStream data) throws IOException;

    /**
     * Starts an entry at the given path and returns the stream to write its content to; finish it with {@link #closeEntry()}.
     */
    @NotNull
    OutputStream updateEntry(@NotNull String path) throws IOException;

    /**
     * Closes the entry opened by the last updateEntry call.
     */
    void closeEntry() throws IOException;

    /**
     * Null when the package or the given path has no content.
     */
    @Nullable
    InputStream getContent(@NotNull String path) throws IOException;

    /**
     * @return paths of the files in the package
     */
    @NotNull
    Collection<String> getFilePath() throws IOException;

    /**
     * Content of file which is currently handled.
     */
    @Nullable
    InputStream getData() throws IOException;

    /**
     * Whether the package can hold several files, as an archive does.
     */
    boolean isArchive();

    /**
     * Stores the handled data through the content accessor.
     */
    void save() throws IOException;

    /**
     * Clear all resources.
     *
     */
    void close() throws IOException;

    /**
     * Revision of the stored content as reported by the content accessor.
     */
    @NotNull
    String getRevision();

    @NotNull
    String getContentLocation();
}
