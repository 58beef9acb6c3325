/*
 * Connection settings for the DOORS proxy. User and password are fixed placeholder text, and the
 * command processor comes from Guice. The script a client should run is produced by that processor
 * for the remote connection id, which falls back to the connection's own id when none is set.
 */
package com.cydevia.synchronizer.proxy.doors;

import com.google.inject.Inject;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.synchronizer.proxy.doors.internal.ICommandProcessor;
import com.cydevia.synchronizer.spi.Connection;

import org.jetbrains.annotations.NotNull;

public class DoorsConnectionConfiguration extends Connection {

    @Inject
    private ICommandProcessor commandProcessor;
    private String remoteConnectionId;

    /**
     * Members are injected through the global injector after the placeholders are set, so
     * commandProcessor is filled even when Guice did not create the instance.
     */
    @Deprecated
    public DoorsConnectionConfiguration() {
        super.setUser("Not required.");
        super.setPassword("Not required.");
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    public DoorsConnectionConfiguration(final String connectionId, final String remoteConnectionId) {
        super(connectionId, "Not required.", "Not required.");
        GuicePlatform.getGlobalInjector().injectMembers(this);
        this.remoteConnectionId = remoteConnectionId;
    }

    /**
     * Skips injection, so the processor passed in is the one getScript uses.
     */
    @Deprecated
    public DoorsConnectionConfiguration(final String connectionId, final String remoteConnectionId, @NotNull final ICommandProcessor commandProcessor) {
        super(connectionId, "Not required.", "Not required.");
        this.remoteConnectionId = remoteConnectionId;
        this.commandProcessor = commandProcessor;
    }

    @NotNull
    public String getScript() {
        // The script is built per connection id by the command processor, for the id the proxy connects with.
        return commandProcessor.getInitScript(getRemoteConnectionId());
    }

    /**
     * A null remote id returns getId(). A connection built with a null remote id therefore behaves
     * as if the remote id equalled its own id.
     */
    @NotNull
    public String getRemoteConnectionId() {
        return remoteConnectionId == null ? getId() : remoteConnectionId;
    }

    public void setRemoteConnectionId(final @NotNull String remoteConnectionId) {
        this.remoteConnectionId = remoteConnectionId;
    }
}
