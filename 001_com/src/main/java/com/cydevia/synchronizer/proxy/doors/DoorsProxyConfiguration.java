/*
 * Names a DOORS module by id and is bound to XML through its fields, with the module id as an
 * attribute. The remote connection id comes from this object, or else from the attached
 * connection. checkConfiguration reports a missing module id as a message instead of throwing.
 */
package com.cydevia.synchronizer.proxy.doors;

import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.spi.AbstractProxyConfiguration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
public class DoorsProxyConfiguration extends AbstractProxyConfiguration<DoorsConnectionConfiguration> {

    @XmlAttribute
    private String moduleId;

    /**
     * Under field access this is bound as an element; when it is null, the attached connection's
     * remote id is used instead.
     */
    @Nullable
    private String remoteConnectionId;

    private static final String PROXY_ID = "DOORS";

    @Deprecated
    public DoorsProxyConfiguration() {
    }

    public DoorsProxyConfiguration(@NotNull final String remoteConnectionId, @NotNull final String moduleId) {
        this.remoteConnectionId = remoteConnectionId;
        this.moduleId = moduleId;
    }

    /**
     * Throws SynchronizationException when no connection is attached. getRemoteConnectionId
     * therefore fails only when this object also has no remote id of its own.
     */
    @NotNull
    private DoorsConnectionConfiguration getDoorsConnection() {
        final DoorsConnectionConfiguration connection = getConnection();
        if (connection == null) {
            throw new SynchronizationException("Missing connection!");
        }
        return connection;
    }

    @NotNull
    public String getRemoteConnectionId() {
        // Falls back to the remote connection id of the connection if none is set here
        final String remoteConnectionId = this.remoteConnectionId;
        return remoteConnectionId == null ? getDoorsConnection().getRemoteConnectionId() : remoteConnectionId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(final @NotNull String moduleId) {
        this.moduleId = moduleId;
    }

    @Override
    public String getSystemIdentifier() {
        return PROXY_ID;
    }

    /**
     * Returns null when valid and a message otherwise; only the module id is checked, not the
     * connection.
     */
    @Nullable
    public String checkConfiguration() {
        if (this.moduleId == null) {
            return "Missing Module ID";
        }
        return null;
    }

}
