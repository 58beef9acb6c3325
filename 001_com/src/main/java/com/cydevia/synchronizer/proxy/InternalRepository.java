/*
 * Contract for reading stored document content and resolving document, per-project and global base
 * locations; loadContentForLocation may return null when nothing is stored at the location.
 */
package com.cydevia.synchronizer.proxy;

import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InternalRepository {

    @Nullable
    InputStream loadContentForLocation(@NotNull ILocation documentLocation);

    @NotNull ILocation getDocumentLocation(@NotNull String projectId, @NotNull String documentName);

    @NotNull
    ILocation getBaseLocation(@NotNull String projectId);

    @NotNull ILocation getGlobalBaseLocation();
}
