package com.cydevia.synchronizer;

/**
 * SyncException thrown when connection fails.
 */
@SuppressWarnings("serial")
public class ConnectionException extends SynchronizationException {

    /**
     * Initializes a new instance of the {@link ConnectionException} class.
     * @param message the exception message
     */
    public ConnectionException(String message) {
        // Only the message is passed on; no cause is kept.
        super(message);
    }

}
