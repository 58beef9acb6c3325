/*
 * Internal view of a DOORS connection: on top of the public connection, it runs commands and hands
 * out a handle for a module by id.
 */
package com.cydevia.synchronizer.proxy.doors.internal;

import com.cydevia.synchronizer.proxy.doors.IDoorsConnection;
import com.cydevia.synchronizer.proxy.doors.internal.commands.IDoorsCommand;

import org.jetbrains.annotations.NotNull;

public interface InternalDoorsConnection extends IDoorsConnection {

    /**
     * Blocks until DOORS has answered the command.
     */
    <T> T execute(@NotNull IDoorsCommand<T> command);

    @NotNull
    IDoorsModule getModule(@NotNull String moduleId);
}
