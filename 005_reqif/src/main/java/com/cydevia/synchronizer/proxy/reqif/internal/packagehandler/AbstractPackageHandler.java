/*
 * Base for package handlers that share one content accessor: subclasses read the stored content
 * through loadData, and save pushes whatever getData returns back through the accessor, while
 * revision and location come straight from it.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.packagehandler;

import com.cydevia.synchronizer.proxy.reqif.IReqIfContentAccessor;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractPackageHandler implements IPackageHandler {

    @NotNull
    private final IReqIfContentAccessor contentAccessor;

    protected AbstractPackageHandler(@NotNull final IReqIfContentAccessor contentAccessor) {
        this.contentAccessor = contentAccessor;
    }

    @Nullable
    protected final InputStream loadData() {
        return this.contentAccessor.getContent();
    }

    @Override
    public void save() throws IOException {
        // The stream from getData is closed in the finally block even when updateContent throws,
        // so it never outlives save.
        final InputStream data = getData();

        try {
            this.contentAccessor.updateContent(data);
        } finally {
            IOUtils.closeQuietly(data);
        }
    }

    @NotNull
    @Override
    public String getRevision() {
        return this.contentAccessor.getContentRevision();
    }

    @NotNull
    @Override
    public String getContentLocation() {
        return this.contentAccessor.getContentLocation();
    }
}
