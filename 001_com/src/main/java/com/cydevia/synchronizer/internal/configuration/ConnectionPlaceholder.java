/*
 * Connection that holds only an id, with the other two base constructor arguments null, until
 * LoadContext.injectConnections replaces it with the loaded connection.
 */
package com.cydevia.synchronizer.internal.configuration;

import com.cydevia.synchronizer.spi.Connection;

@SuppressWarnings("serial")
public class ConnectionPlaceholder extends Connection {

    ConnectionPlaceholder(String id) {
        super(id, null, null);
    }

}
