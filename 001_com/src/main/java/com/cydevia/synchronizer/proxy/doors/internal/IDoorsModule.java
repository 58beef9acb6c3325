package com.cydevia.synchronizer.proxy.doors.internal;

import com.cydevia.synchronizer.proxy.doors.internal.commands.IDoorsCommand;

import org.jetbrains.annotations.NotNull;

/**
 * Runs commands on one DOORS module, which DOORS opens before each command.
 */
public interface IDoorsModule {

    <T> T execute(@NotNull IDoorsCommand<T> command);

    <T> T execute(@NotNull IDoorsCommand<T> command, boolean editMode);

    @NotNull
    String getModuleId();
}
