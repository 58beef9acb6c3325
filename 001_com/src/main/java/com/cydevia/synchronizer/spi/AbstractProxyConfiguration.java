package com.cydevia.synchronizer.spi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.internal.configuration.ConnectionPlaceholder;
import com.cydevia.synchronizer.internal.configuration.ConnectionPlaceholderAdapter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tooling to DRY-up {@link IProxyConfiguration} implementations. Extending this class has the
 * following benefits:
 * <ul>
 * <li>You don't need to bother implementing the Connection getter/setter pair.</li>
 * <li>You don't need to worry about getting the overridden equals and hashCode methods right.</li>
 * </ul>
 *
 * <p>
 * Subclasses should directly declare the {@link IConnection} type as the type argument of this class,
 * since connections passed to {@link IProxyConfiguration#setConnection(IConnection)} are checked
 * against it. See {@link Connection} for a base connection implementation.
 *
 * @param <T> The connection type that this configuration provides to the synchronized proxy.
 */
public abstract class AbstractProxyConfiguration<T extends IConnection> implements IProxyConfiguration<T> {
    private static final Logger log = Logger.getLogger(AbstractProxyConfiguration.class);
    private T connection;

    @Override
	@XmlAttribute
    @XmlJavaTypeAdapter(ConnectionPlaceholderAdapter.class)
    @Nullable
    public final T getConnection() {
        return connection;
    }

    @Override
    public final void setConnection(@Nullable T connection) {
        // Placeholders and null are accepted without type checking.
        if (connection instanceof ConnectionPlaceholder || connection == null) {
            this.connection = connection;
        } else {
            Class<? extends IConnection> connectionType = findConnectionType();
            if (connectionType.isAssignableFrom(connection.getClass())) {
                this.connection = connection;
            } else {
                // A rejected connection clears any previous value instead of keeping it. The error
                // is logged, not thrown.
                this.connection = null;
                log.error("Invalid configuration: Tried to assign configuration type " + connection.getClass() + " to proxy configuration that only accepts " + connectionType + ".");
            }
        }
    }

    @JsonIgnore
    @XmlTransient
    public String getUser() {
        return connection == null ? null : connection.getUser();
    }

    @JsonIgnore
    @XmlTransient
    public String getPassword() {
        return connection == null ? null : connection.getPassword();
    }

    /**
     * @return an error message, or null when the configuration is complete
     */
    public @Nullable String checkConfiguration() {
        return null;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private Class<? extends IConnection> findConnectionType() {
        // Falls back to IConnection, which accepts every connection, whenever the type argument
        // cannot be read.
        Class<? extends IConnection> connectionType = IConnection.class;
        // this is required to be able to check the class level connection implementation type
        Type genericSupertype = getClass().getGenericSuperclass();
        if (genericSupertype instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) genericSupertype;
            Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
            if (actualTypeArguments.length == 1) {
                connectionType = (Class<? extends IConnection>) actualTypeArguments[0];
            }
        }
        return connectionType;
    }

	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the connection takes part, matching equals.
        result = prime * result + ((connection == null) ? 0 : connection.hashCode());
        return result;
    }

	@Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match: two different configuration subclasses with equal connections are
        // never equal.
        if (getClass() != obj.getClass())
            return false;
        AbstractProxyConfiguration<?> other = (AbstractProxyConfiguration) obj;
        if (connection == null) {
            if (other.connection != null)
                return false;
        } else if (!connection.equals(other.connection))
            return false;
        return true;
    }

	@Override
    public String toString() {
        return "AbstractProxyConfiguration [connection=" + connection + "]";
    }

}
