/*
 * Internal service view that narrows getOrCreateConnection to the internal connection type and
 * lets code drop a connection by id; Guice binds it to DoorsService by default.
 */
package com.cydevia.synchronizer.proxy.doors.internal;

import com.google.inject.ImplementedBy;
import com.cydevia.synchronizer.proxy.doors.IDoorsService;

import org.jetbrains.annotations.NotNull;

@ImplementedBy(DoorsService.class)
public interface InternalDoorsService extends IDoorsService {

    @Override
    @NotNull
    InternalDoorsConnection getOrCreateConnection(@NotNull String connectionId);

    void removeConnection(@NotNull String connectionId);
}
