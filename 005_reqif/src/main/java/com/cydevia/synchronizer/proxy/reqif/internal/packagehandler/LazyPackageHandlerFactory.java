/*
 * Wraps the Guice-injected primary factory so that no real handler is built until a call needs the
 * package content. newPackageHandler returns a proxy that creates the delegate on its first
 * content call and forwards every later call to that same instance. isArchive, getRevision and
 * getContentLocation answer from the file name and accessor without building it, and close does
 * nothing if it was never built.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.packagehandler;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.proxy.reqif.IReqIfContentAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory uses Guice {@link Named} annotation to choose factory implementation. If content is not accessed then the handler is not created.
 */
public class LazyPackageHandlerFactory implements IPackageHandlerFactory {

    /**
     * Factory bound under the name "primary"; the proxy calls it to build its delegate.
     */
    @NotNull
    private final IPackageHandlerFactory primaryFactory;

    @Inject
    public LazyPackageHandlerFactory(@Named("primary") final IPackageHandlerFactory primaryFactory) {
        this.primaryFactory = primaryFactory;
    }

    @NotNull
    @Override
    public IPackageHandler newPackageHandler(@NotNull final String fileName, @NotNull final IReqIfContentAccessor contentAccessor, @NotNull final ILogger logger) throws IOException {
        // The proxy captures fileName, contentAccessor and logger so the delegate can be created
        // later with the same arguments.
        return new IPackageHandler() {

            /**
             * Created on first call that needs the package content.
             */
            @Nullable
            private IPackageHandler delegate;

            @NotNull
            private IPackageHandler getDelegate() throws IOException {
                // Built at most once per proxy; if creation throws, delegate stays null and the
                // next call tries again.
                if (this.delegate == null) {
                    this.delegate = LazyPackageHandlerFactory.this.primaryFactory.newPackageHandler(fileName, contentAccessor, logger);
                }

                return ObjectUtils.notNull(this.delegate);
            }

            @NotNull
            @Override
            public OutputStream updateEntry(@NotNull final String path) throws IOException {
                // The returned stream comes from the delegate, so the matching closeEntry must
                // also go through this proxy to reach the same instance.
                return getDelegate().updateEntry(path);
            }

            @Override
            public void update(@NotNull final String path, @NotNull final InputStream data) throws IOException {
                getDelegate().update(path, data);
            }

            @Override
            public void startUpdate() throws IOException {
                getDelegate().startUpdate();
            }

            @Override
            public void save() throws IOException {
                getDelegate().save();
            }

            @Override
            public boolean isArchive() {
                // Decided from the extension alone, so asking whether the package is an archive
                // never loads its content.
                return PackageHandlerFactory.isArchive(fileName);
            }

            @NotNull
            @Override
            public String getRevision() {
                return contentAccessor.getContentRevision();
            }

            @NotNull
            @Override
            public Collection<String> getFilePath() throws IOException {
                return getDelegate().getFilePath();
            }

            @Nullable
            @Override
            public InputStream getData() throws IOException {
                return getDelegate().getData();
            }

            @NotNull
            @Override
            public String getContentLocation() {
                return contentAccessor.getContentLocation();
            }

            @Nullable
            @Override
            public InputStream getContent(@NotNull final String path) throws IOException {
                return getDelegate().getContent(path);
            }

            @Override
            public void finishUpdate() throws IOException {
                getDelegate().finishUpdate();
            }

            @Override
            public void closeEntry() throws IOException {
                getDelegate().closeEntry();
            }

            @Override
            public void close() throws IOException {
                // Checks the field rather than calling getDelegate, so closing an unused proxy
                // does not create a handler just to close it.
                if (this.delegate != null) {
                    getDelegate().close();
                }
            }
        };
    }
}
