/*
 * Stand-in of the Cydevia platform: what a user may do at a repository path.
 */
package com.cydevia.platform.spi.security;

public class AuthenticationSourcePermission {

    private final boolean write;

    public AuthenticationSourcePermission(boolean write) {
        this.write = write;
    }

    public boolean canWrite() {
        return write;
    }
}
