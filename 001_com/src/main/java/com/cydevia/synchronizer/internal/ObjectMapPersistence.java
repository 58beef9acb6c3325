/*
 * File-backed persistence of synchronization state, kept per project. createOperation blocks until
 * it holds that project's lock. Outside a cluster the lock is a local ReentrantLock; in a cluster
 * it is an exclusive cluster lock. It then returns an operation that hands out baseline providers
 * and connection maps, each built on ObjectHashMap stores under
 * baseFolder/projectId/rightSystemId/dataDirectory/direction. A separate lock per store path
 * guards each store. Closing the operation calls sleep on every store it opened, then releases the
 * project lock.
 */
package com.cydevia.synchronizer.internal;

import com.google.inject.name.Named;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.collection.buffered.ObjectHashMap;
import com.cydevia.synchronizer.IBaselineProvider;
import com.cydevia.synchronizer.IConnectionMap;
import com.cydevia.synchronizer.IPersistence;
import com.cydevia.synchronizer.IPersistenceOperation;
import com.cydevia.synchronizer.SynchronizationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

public class ObjectMapPersistence implements IPersistence {
    @NotNull
    private final File baseFolder;
    @NotNull
    private ClusterService clusterService;

    @Inject
    public ObjectMapPersistence(@Named("persistenceFolder") @NotNull File baseFolder, @NotNull ClusterService clusterService) {
        this.baseFolder = baseFolder;
        this.clusterService = clusterService;
    }

    /**
     * The caller must close the operation to release the project lock; another createOperation for
     * the same project waits until then.
     */
    @Override
    @NotNull
    public IPersistenceOperation createOperation(@NotNull String projectId) {
        return new ObjectMapPersistence.PersistenceOperation(projectId, this.acquireProjectLock(projectId));
    }

    /**
     * Holds its project lock from construction until close. The two public accessors synchronize
     * on the operation.
     */
    public class PersistenceOperation implements IPersistenceOperation {
        /**
         * Map view over one ObjectHashMap. Only size, get, put, remove and entrySet work; every
         * other operation throws UnsupportedOperationException. size, get, put and remove run
         * under the store's path lock.
         */
        private final class AutoSaveMap implements Map<String, Object> {
            @NotNull
            private final ObjectHashMap objectHashMap;
            @NotNull
            private final Lock mapLock;

            private AutoSaveMap(@NotNull ObjectHashMap objectHashMap, @NotNull Lock mapLock) {
                this.objectHashMap = objectHashMap;
                this.mapLock = mapLock;
            }

            @Override
            public Set<Entry<String, Object>> entrySet() {
                return this.objectHashMap.entrySet();
            }

            @Override
            public int size() {
                this.mapLock.lock();

                int size;
                try {
                    size = this.objectHashMap.size();
                } finally {
                    this.mapLock.unlock();
                }

                return size;
            }

            @Override
            public boolean isEmpty() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean containsKey(Object key) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean containsValue(Object value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Object get(Object key) {
                this.mapLock.lock();

                Object value;
                try {
                    value = this.objectHashMap.get(key);
                } finally {
                    this.mapLock.unlock();
                }

                return value;
            }

            /**
             * sleep runs inside the same locked section as the write, so other holders of this
             * path lock never act between the two.
             */
            @Override
            public Object put(String key, Object value) {
                this.mapLock.lock();

                Object old;
                try {
                    old = this.objectHashMap.put(key, value);
                    this.objectHashMap.sleep();
                } finally {
                    this.mapLock.unlock();
                }

                return old;
            }

            @Override
            public Object remove(Object key) {
                this.mapLock.lock();

                Object removed;
                try {
                    removed = this.objectHashMap.remove(key);
                    this.objectHashMap.sleep();
                } finally {
                    this.mapLock.unlock();
                }

                return removed;
            }

            @Override
            public void putAll(Map<? extends String, ? extends Object> m) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void clear() {
                throw new UnsupportedOperationException();
            }

            @Override
            public Set<String> keySet() {
                throw new UnsupportedOperationException();
            }

            @Override
            public Collection<Object> values() {
                throw new UnsupportedOperationException();
            }
        }

        /**
         * Ids "projectId/rightSystemId" whose connection map this operation has already loaded;
         * loading one of them again throws.
         */
        @NotNull
        private final Set<String> connections = new HashSet<>();
        /**
         * Caches baseline providers under the same "projectId/rightSystemId" key, so repeated
         * calls return the same object.
         */
        @NotNull
        private final Map<String, BaselinePersistence> baselineProviders = new HashMap<>();
        @NotNull
        private final String projectId;
        @NotNull
        private Lock lock;
        private boolean closed;
        /**
         * Every store opened by createMap, including those only read to make a clone; close calls
         * sleep on each.
         */
        @NotNull
        private List<ObjectHashMap> createdObjectHashMapList = new ArrayList<>();

        public PersistenceOperation(@NotNull String projectId, @NotNull Lock lock) {
            this.projectId = projectId;
            this.lock = lock;
        }

        /**
         * The finally block releases the lock and marks the operation closed even when a sleep
         * throws. With a ReentrantLock, close must run exactly once, on the thread that created
         * the operation, because unlock by a thread that doesn't hold the lock throws
         * IllegalMonitorStateException.
         */
        @Override
        public void close() {
            try {
                Iterator<ObjectHashMap> mapIterator = this.createdObjectHashMapList.iterator();

                while(mapIterator.hasNext()) {
                    ObjectHashMap createdObjectHashMap = mapIterator.next();
                    createdObjectHashMap.sleep();
                }
            } finally {
                this.createdObjectHashMapList.clear();
                this.lock.unlock();
                this.closed = true;
            }
        }

        /**
         * Checks closed first, then requires the fixed left-system id. On the first call for a
         * right system it opens two stores that aren't cloned, so writes go straight to disk. For
         * example, project "p1" and right system "s2" give key "p1/s2" and folders
         * p1/s2/baseline-data/left and right.
         */
        @Override
        @NotNull
        public synchronized IBaselineProvider getBaselineProvider(@NotNull String leftSystemId, @NotNull String rightSystemId) {
            if (this.closed) {
                throw new IllegalStateException("Can not access baseline provider: Operation already closed.");
            } else if (!"CYDEVIA".equals(leftSystemId)) {
                throw new SynchronizationException("Left system must be Cydevia.");
            } else {
                String id = (new StringBuilder(String.valueOf(this.projectId))).append("/").append(rightSystemId).toString();
                BaselinePersistence baselinePersistence = this.baselineProviders.get(id);
                if (baselinePersistence == null) {
                    baselinePersistence = new BaselinePersistence(this.createMap(this.projectId, rightSystemId, "baseline-data", "left", false), this.createMap(this.projectId, rightSystemId, "baseline-data", "right", false));
                    this.baselineProviders.put(id, baselinePersistence);
                }

                return baselinePersistence;
            }
        }

        /**
         * Maps for external projects are loaded as in-memory copies with no externals of their
         * own, while this project's map is live. Every id involved is registered, so a second call
         * in the same operation throws. An external id equal to this project also makes the final
         * load throw.
         */
        @Override
        @NotNull
        public synchronized IConnectionMap getConnectionMap(@NotNull String leftSystemId, @NotNull String rightSystemId, @NotNull Collection<String> externalProjectIds) {
            if (this.closed) {
                throw new IllegalStateException("Can not access connection map: Operation already closed.");
            } else if (!"CYDEVIA".equals(leftSystemId)) {
                throw new SynchronizationException("Left system must be Cydevia.");
            } else {
                Collection<IConnectionMap> externalMaps = new ArrayList<>(externalProjectIds.size());
                Iterator<String> projectIdIterator = externalProjectIds.iterator();

                while(projectIdIterator.hasNext()) {
                    String externalProjectId = projectIdIterator.next();
                    externalMaps.add(this.loadConnectionMap(externalProjectId, rightSystemId, Collections.EMPTY_LIST, true));
                }

                return this.loadConnectionMap(this.projectId, rightSystemId, externalMaps, false);
            }
        }

        /**
         * The id is registered only after both stores are opened, so a failed open doesn't block a
         * later retry.
         */
        @NotNull
        private IConnectionMap loadConnectionMap(@NotNull String projectId, @NotNull String rightSystemId, @NotNull Collection<IConnectionMap> externalMaps, boolean cloneMaps) {
            String id = (new StringBuilder(String.valueOf(projectId))).append("/").append(rightSystemId).toString();
            if (this.connections.contains(id)) {
                throw new SynchronizationException(String.format("Can't reload connection map with ID %s .", id));
            } else {
                Map<String, String> leftRight = this.createMap(projectId, rightSystemId, "connection-data", "left-right", cloneMaps);
                Map<String, String> rightLeft = this.createMap(projectId, rightSystemId, "connection-data", "right-left", cloneMaps);
                IConnectionMap connectionMap = new ConnectionMap(leftRight, rightLeft, externalMaps);
                this.connections.add(id);
                return connectionMap;
            }
        }

        /**
         * Opens a store at baseFolder/projectId/rightSystemId/dataDirectory/direction and wraps it
         * with the lock for that path. The lock key joins the four parts with no separator, for
         * example "p1s2connection-dataleft-right". The cast to T is unchecked; the caller chooses
         * the value type.
         */
        @NotNull
        private <T> Map<String, T> createMap(@NotNull String projectId, @NotNull String rightSystemId, @NotNull String dataDirectory, @NotNull String directionDataDirectory, boolean cloneMap) {
            File base = new File(this.getBaseFolder(projectId, rightSystemId), (new StringBuilder(String.valueOf(dataDirectory))).append(File.separatorChar).append(directionDataDirectory).toString());
            ObjectHashMap objectHashMap = new ObjectHashMap(base, 100, 100, null, null, 1, false);
            this.createdObjectHashMapList.add(objectHashMap);
            Lock mapLock = ObjectMapPersistence.this.getConnectionMapLock((new StringBuilder(String.valueOf(projectId))).append(rightSystemId).append(dataDirectory).append(directionDataDirectory).toString());
            Map<String, ?> map = new AutoSaveMap(objectHashMap, mapLock);
            Map<String, T> result;
            if (!cloneMap) {
                result = (Map<String, T>) map;
                return result;
            } else {
                // The copy is made under the path lock. HashMap's copy constructor also calls
                // size(), which takes the same lock again; a ReentrantLock allows this.
                mapLock.lock();

                try {
                    result = new HashMap(map);
                } finally {
                    mapLock.unlock();
                }

                return result;
            }
        }

        @NotNull
        private File getBaseFolder(@NotNull String projectId, @NotNull String rightSystemId) {
            return new File(ObjectMapPersistence.this.baseFolder, (new StringBuilder(String.valueOf(projectId))).append(File.separatorChar).append(rightSystemId).toString());
        }
    }

    /**
     * One lock per project id, created on first use under this instance's monitor and kept for the
     * instance's lifetime.
     */
    @NotNull
    private Map<String, Lock> projectLocks = new HashMap<>();
    /**
     * One lock per concatenated store path, created the same way as project locks.
     */
    @NotNull
    private Map<String, Lock> connectionMapLocks = new HashMap<>();

    /**
     * Returns the path lock without acquiring it. In a cluster the lock is named under the
     * cluster's synchronizer lock location with the path appended.
     */
    @NotNull
    private Lock getConnectionMapLock(@NotNull String lockPath) {
        synchronized(this) {
            Lock connectionMapLock = this.connectionMapLocks.get(lockPath);
            if (connectionMapLock == null) {
                if (!this.clusterService.isCluster()) {
                    connectionMapLock = new ReentrantLock();
                } else {
                    connectionMapLock = this.clusterService.locks().newExclusiveLock(this.clusterService.location().cluster(this.clusterService.info().getCluster().getId()).synchronizerLock().append(lockPath));
                }

                this.connectionMapLocks.put(lockPath, connectionMapLock);
            }

            return connectionMapLock;
        }
    }

    /**
     * The lookup runs under the monitor, but lock() is called after leaving it. A thread waiting
     * on one busy project therefore doesn't stop other threads from getting their own locks.
     */
    @NotNull
    private Lock acquireProjectLock(@NotNull String projectId) {
        Lock projectLock;
        synchronized(this) {
            projectLock = this.projectLocks.get(projectId);
            if (projectLock == null) {
                if (!this.clusterService.isCluster()) {
                    projectLock = new ReentrantLock();
                } else {
                    projectLock = this.clusterService.locks().newExclusiveLock(this.clusterService.location().cluster(this.clusterService.info().getCluster().getId()).synchronizerLock().append(projectId));
                }

                this.projectLocks.put(projectId, projectLock);
            }
        }

        projectLock.lock();
        return projectLock;
    }
}
