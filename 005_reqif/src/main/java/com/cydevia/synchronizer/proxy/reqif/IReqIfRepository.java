/*
 * Declares storage operations for ReqIF file content addressed by a file id and a project id:
 * reading and replacing content as streams, checking existence, and creating content accessors
 * from either a configuration or the id pair.
 */
package com.cydevia.synchronizer.proxy.reqif;

import com.cydevia.synchronizer.proxy.InternalRepository;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IReqIfRepository extends InternalRepository {

	void updateFileContent(@NotNull InputStream inputStream, @NotNull String fileId, @NotNull String projectId);

    /**
     * The result is nullable, so callers must check it before reading.
     */
    @Nullable InputStream loadFileContent(@NotNull String fileId, @NotNull String projectId);

	@NotNull IReqIfContentAccessor createContentAccessor(@NotNull ReqIfConfiguration reqifConfiguration);

	@NotNull
    IReqIfContentAccessor createContentAccessor(@NotNull final String fileId, @NotNull final String projectId);

    boolean isFileExists(@NotNull String fileId, @NotNull String projectId);

}
