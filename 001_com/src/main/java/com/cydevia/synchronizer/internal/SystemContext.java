/*
 * Immutable pairing of a system identifier with the proxy used to reach that system; both are set
 * once by the constructor and only read afterward.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.model.IProxy;

import org.jetbrains.annotations.NotNull;

public class SystemContext {

    @NotNull
    private final String systemId;

    @NotNull
    private final IProxy proxy;

    public SystemContext(String systemId, IProxy proxy) {
        this.systemId = systemId;
        this.proxy = proxy;
    }

    public String getSystemId() {
        return systemId;
    }

    public IProxy getProxy() {
        return proxy;
    }

}
