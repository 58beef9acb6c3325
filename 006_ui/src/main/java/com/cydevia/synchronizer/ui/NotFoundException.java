package com.cydevia.synchronizer.ui;

/**
 * Answers a request for a configuration, connection or job that does not exist with 404 and the
 * message.
 */
public class NotFoundException extends com.sun.jersey.api.NotFoundException {

    private static final long serialVersionUID = 4211873946224570339L;

    public NotFoundException(String message) {
        super(message);
    }
}
