/*
 * Creates the IPackageHandler for one ReqIF package, given its file name, the accessor for its
 * stored content and a logger.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.packagehandler;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.proxy.reqif.IReqIfContentAccessor;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface IPackageHandlerFactory {

    /**
     * Create package handler to handle ReqIF package.
     */
    @NotNull
    IPackageHandler newPackageHandler(@NotNull String fileName, @NotNull IReqIfContentAccessor contentAccessor, @NotNull ILogger logger) throws IOException;

}
