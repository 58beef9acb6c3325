package com.cydevia.synchronizer;

/**
 * Unchecked failure of a synchronization step. It is thrown from interface implementations that
 * declare no exceptions, and the UI maps it to a bad request with its localized message.
 */
public class SynchronizationException extends RuntimeException {

    private static final long serialVersionUID = -4424533286372546871L;

    public SynchronizationException(String message) {
        super(message);
    }

    public SynchronizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SynchronizationException(Throwable cause) {
        super(cause);
    }
}
