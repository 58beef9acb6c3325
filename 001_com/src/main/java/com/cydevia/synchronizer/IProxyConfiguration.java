package com.cydevia.synchronizer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.internal.configuration.ConnectionPlaceholderAdapter;
import com.cydevia.synchronizer.internal.configuration.LoadContext;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.Nullable;

/**
 * The configuration that is needed by a proxy to connect to a system. The configuration can be serialized as json.
 */
@XmlJavaTypeAdapter(LoadContext.ProxyConfigurationTracker.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "proxyType")
public interface IProxyConfiguration<T extends IConnection> {

    /**
     * Gets the connection.
     *
     * @return the connection
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(ConnectionPlaceholderAdapter.class)
    @Nullable
    T getConnection();

    /**
     * Sets connection.
     *
     * @param connection the connection
     */
    void setConnection(@Nullable T connection);


    /**
     * Returns the system identifier of this proxy configuration.
     *
     * @return system identifier
     */
    @JsonIgnore
    String getSystemIdentifier();
}
