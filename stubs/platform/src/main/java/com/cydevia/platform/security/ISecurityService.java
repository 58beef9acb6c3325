/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.security;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface ISecurityService {
    <T> T doAsUser(javax.security.auth.Subject s, java.security.PrivilegedExceptionAction<T> a) throws Exception;
    javax.security.auth.Subject getCurrentSubject();
    String getCurrentUser();
    javax.security.auth.Subject loginUserFromVault(String key, String reason) throws Exception;
    boolean hasPermission(Object permission, IContextId contextId);
}
