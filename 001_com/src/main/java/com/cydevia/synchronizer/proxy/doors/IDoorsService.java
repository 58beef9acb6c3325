/*
 * Creates and looks up DOORS connections by id, and Guice binds DoorsService by default.
 * getConnection may return null, while getOrCreateConnection is declared not-null.
 */
package com.cydevia.synchronizer.proxy.doors;

import com.google.inject.ImplementedBy;
import com.cydevia.synchronizer.proxy.doors.internal.DoorsService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ImplementedBy(DoorsService.class)
public interface IDoorsService {

    @NotNull
    IDoorsConnection createConnection();

    @NotNull
    IDoorsConnection getOrCreateConnection(@NotNull String connectionId);

    @Nullable
    IDoorsConnection getConnection(@NotNull String connectionId);

}
