/*
 * Chooses a handler by file extension: archive names get an ArchivePackageHandler over the whole
 * ZIP, and any other name gets a FilePackageHandler given only the base name.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.packagehandler;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.proxy.reqif.IReqIfContentAccessor;
import com.cydevia.synchronizer.proxy.reqif.internal.FilePackageHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;

public final class PackageHandlerFactory implements IPackageHandlerFactory {

    private static final Collection<String> ARCHIVE_EXTENSIONS = Arrays.asList("reqifz", "zip", "rifz");

    @NotNull
    @Override
    public IPackageHandler newPackageHandler(@NotNull final String fileName, @NotNull final IReqIfContentAccessor contentAccessor, @NotNull final ILogger logger) throws IOException {
        if (isArchive(fileName)) {
            return new ArchivePackageHandler(contentAccessor, logger);
        }
        // getName strips directories, e.g. 'dir/spec.reqif' becomes 'spec.reqif'.
        return new FilePackageHandler(contentAccessor, FilenameUtils.getName(fileName));
    }

    public static boolean isArchive(@NotNull final String fileName) {
        // The match is exact and case-sensitive: 'specs/a.reqifz' yields 'reqifz' and counts as an
        // archive, while 'a.ReqIFz' or 'a.reqif' does not.
        return ARCHIVE_EXTENSIONS.contains(FilenameUtils.getExtension(fileName));
    }
}
