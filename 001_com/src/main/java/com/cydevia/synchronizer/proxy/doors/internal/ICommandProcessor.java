package com.cydevia.synchronizer.proxy.doors.internal;

import com.google.inject.ImplementedBy;
import com.cydevia.synchronizer.proxy.doors.internal.commands.IDoorsCommand;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Queues the commands of each DOORS connection until DOORS fetches them, and hands the answers
 * back to the waiting commands.
 */
@ImplementedBy(DoorsCommandProcessor.class)
public interface ICommandProcessor {

    @NotNull
    String trackExecution(@NotNull String connectionId, @NotNull IDoorsCommand<?> command);

    void trackResult(@NotNull String connectionId, @NotNull String commandId, @NotNull String result);

    void trackError(@NotNull String connectionId, @NotNull String commandId, @NotNull String error);

    @Nullable
    IDoorsCommand<?> removeCommand(@NotNull String connectionId);

    <T> IDoorsCommand<T> addCommand(@NotNull String connectionId, @NotNull IDoorsCommand<T> command);

    void registerConnection(@NotNull String connectionId);

    /**
     * @return the DXL script that DOORS runs to serve the connection
     */
    @NotNull
    String getInitScript(@NotNull String connectionId);

    void closeConnection(@NotNull String connectionId);

    <T> T execute(@NotNull String connectionId, @NotNull IDoorsCommand<T> command);
}
