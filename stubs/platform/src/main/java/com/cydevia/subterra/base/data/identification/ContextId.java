/*
 * Stand-in of the Cydevia platform: the id of a context: a project, or the global
 * context whose name is null.
 */
package com.cydevia.subterra.base.data.identification;

import java.util.Objects;

public class ContextId implements IContextId {

    private final String cluster;

    private final String contextName;

    private ContextId(String cluster, String contextName) {
        this.cluster = cluster;
        this.contextName = contextName;
    }

    public static IContextId getContextIdFromClusterAndContext(String cluster, String context) {
        return new ContextId(cluster, context);
    }

    public static IContextId getGlobalContextId(String cluster) {
        return new ContextId(cluster, null);
    }

    @Override
    public String getContextName() {
        return contextName;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ContextId && Objects.equals(((ContextId) obj).cluster, cluster)
                && Objects.equals(((ContextId) obj).contextName, contextName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cluster, contextName);
    }

    @Override
    public String toString() {
        return cluster + "/" + (contextName == null ? "" : contextName);
    }
}
