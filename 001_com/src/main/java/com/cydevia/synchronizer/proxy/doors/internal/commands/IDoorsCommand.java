package com.cydevia.synchronizer.proxy.doors.internal.commands;

import com.cydevia.synchronizer.proxy.doors.internal.dxl.IDxlScript;

import org.jetbrains.annotations.NotNull;

/**
 * A command that DOORS runs as a DXL script; the caller blocks in getResult until DOORS answers.
 */
public interface IDoorsCommand<T> {

    @NotNull
    IDxlScript execute();

    /**
     * False once the command was answered or abandoned; such a command is not handed to DOORS.
     */
    boolean canBeExecuted();

    void setResult(@NotNull String result);

    void setError(@NotNull String error);

    T getResult();
}
