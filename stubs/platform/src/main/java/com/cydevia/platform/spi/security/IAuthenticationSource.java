/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.spi.security;

public interface IAuthenticationSource {
    AuthenticationSourcePermission getAuthSrcPermission(String locationPath, String user);
}
