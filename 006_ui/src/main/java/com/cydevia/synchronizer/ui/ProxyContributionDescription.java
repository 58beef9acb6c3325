/*
 * Holds three immutable strings describing one registered proxy contribution; they are set once in
 * the constructor and read through getters, so JSON serialization sees exactly these values.
 */
package com.cydevia.synchronizer.ui;

/**
 * This class is serialized to json to represent the
 * registered {@link ProxyContribution}s.
 *
 */
public class ProxyContributionDescription {

    private final String name;
    private final String proxyType;
    /**
     * May be null, because the contribution resource passes null when a contribution has no
     * connection class.
     */
    private final String connectionType;

    public ProxyContributionDescription(String name, String proxyType, String connectionType) {
        this.name = name;
        this.proxyType = proxyType;
        this.connectionType = connectionType;
    }

    public String getName() {
        return name;
    }

    public String getProxyType() {
        return proxyType;
    }

    public String getConnectionType() {
        return connectionType;
    }
}
