/*
 * Root XML element of the synchronizer configuration, holding sync pairs and connections. JAXB
 * fills only the two lists; the id-keyed maps are marked transient and built lazily from the lists
 * on first access. After that, the add and remove methods keep map and list in step, with the map
 * replacing entries by id and the list keeping order. Removing a connection is refused while a
 * project sync pair still points at it.
 */
package com.cydevia.synchronizer.internal.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.configuration.ISyncConfiguration;
import com.cydevia.synchronizer.configuration.ISyncPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class SyncConfiguration implements ISyncConfiguration {

    @XmlTransient
    private Map<String, ISyncPair> syncSets;
    @XmlTransient
    private Map<String, IConnection> connections;
    @XmlElementWrapper(name = "syncPairs")
    @XmlElements(@XmlElement(type = SyncPair.class, name = "syncPair"))
    private Collection<ISyncPair> syncPairsList = new LinkedList<ISyncPair>();
    /**
     * Mapped with element type Object, so the concrete connection classes come from the JAXB
     * context, and getConnections filters entries by type.
     */
    @XmlElementWrapper(name = "connections")
    @XmlElements(@XmlElement(type = Object.class, name = "connection"))
    private Collection<IConnection> connectionsList = new LinkedList<IConnection>();

    /**
     * Synchronized so concurrent first calls build the map only once; the map is built one time
     * and later changes to the list do not reach it.
     */
    @Override
    @JsonIgnore
    public synchronized Map<String, ISyncPair> getSyncPairs() {
        if (syncSets == null) {
            syncSets = new HashMap<String, ISyncPair>();
            if (syncPairsList != null) {
                for (ISyncPair syncSet : syncPairsList) {
                    syncSets.put(syncSet.getId(), syncSet);
                }
            }
        }
        return syncSets;
    }

    public void addSyncPair(ISyncPair syncSetConfig) {
        // The old pair with the same id, if any, leaves the list and the new one is appended. With
        // list [a, b], adding a new a gives [b, a] and the map points a at the new pair.
        ISyncPair old = getSyncPairs().put(syncSetConfig.getId(), syncSetConfig);
        syncPairsList.remove(old);
        syncPairsList.add(syncSetConfig);
    }

    public void removeSyncPair(String id) {
        // An unknown id gives null, and the list is then searched for a null element to remove.
        ISyncPair remove = getSyncPairs().remove(id);
        syncPairsList.remove(remove);
    }

    @Override
    public Map<String, IConnection> getConnections() {
        if (connections == null) {
            connections = new HashMap<String, IConnection>();
            if (connectionsList != null) {
                // Works on a copy and keeps only real IConnection objects, since the Object-typed
                // binding can put other values in the list.
                Collection<?> connectionObjects = new ArrayList<Object>(connectionsList);
                for (Object connectionObject : connectionObjects) {
                    if (connectionObject instanceof IConnection) {
                        IConnection connection = (IConnection) connectionObject;
                        connections.put(connection.getId(), connection);
                    }
                }
            }
        }
        return connections;
    }

    /**
     * Same replace-then-append rule as addSyncPair: a connection with an existing id moves to the
     * end of the list.
     */
    public void addConnection(IConnection connection) {
        IConnection old = getConnections().put(connection.getId(), connection);
        connectionsList.remove(old);
        connectionsList.add(connection);
    }

    public void removeConnection(String id) {
        for (ISyncPair syncPair : syncPairsList) {
            IProxyConfiguration right = syncPair.getRight();
            if (right != null) {
                IConnection connection = right.getConnection();
                // A pair blocks removal only when its right proxy uses this connection id and the
                // pair has a project id.
                if (connection != null && connection.getId().equals(id) && syncPair.getProjectId() != null) {
                    throw new SynchronizationException(Localization.getString("synchronizer.cantDeleteUsedConnection", new String[] { id, syncPair.getId() }));
                }
            }
        }
        IConnection remove = getConnections().remove(id);
        connectionsList.remove(remove);
    }

}
