/*
 * Stand-in of the Cydevia platform: cluster information. The stand-in never runs
 * in a cluster, so only isCluster() is ever asked.
 */
package com.cydevia.cluster;

import com.cydevia.subterra.base.location.ILocation;

public class ClusterService {

    public interface ILocks {
        java.util.concurrent.locks.Lock newExclusiveLock(ILocation path);
    }

    public interface IClusterLocation {
        IClusterLocation cluster(String id);

        ILocation synchronizerLock();
    }

    public interface IClusterInfo {
        ICluster getCluster();
    }

    public interface ICluster {
        String getId();
    }

    public boolean isCluster() {
        return false;
    }

    public ILocks locks() {
        throw new UnsupportedOperationException("not clustered");
    }

    public IClusterLocation location() {
        throw new UnsupportedOperationException("not clustered");
    }

    public IClusterInfo info() {
        throw new UnsupportedOperationException("not clustered");
    }
}
