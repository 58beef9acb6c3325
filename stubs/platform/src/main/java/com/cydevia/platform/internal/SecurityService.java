/*
 * Stand-in of the Cydevia platform: security. There is no sign-in: the current user
 * is the administrator "admin", who holds every permission; a vault key logs in the user stored
 * under it.
 */
package com.cydevia.platform.internal;

import com.cydevia.platform.internal.security.UserAccountVault;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;

import javax.security.auth.Subject;

public class SecurityService implements ISecurityService {

    private static final ThreadLocal<Subject> CURRENT = ThreadLocal.withInitial(() -> subject("admin"));

    private static Subject subject(String user) {
        Principal principal = () -> user;
        return new Subject(true, Collections.singleton(principal), Collections.emptySet(), Collections.emptySet());
    }

    @Override
    public <T> T doAsUser(Subject s, PrivilegedExceptionAction<T> action) throws Exception {
        Subject previous = CURRENT.get();
        CURRENT.set(s);
        try {
            return action.run();
        } finally {
            CURRENT.set(previous);
        }
    }

    @Override
    public Subject getCurrentSubject() {
        return CURRENT.get();
    }

    @Override
    public String getCurrentUser() {
        return CURRENT.get().getPrincipals().iterator().next().getName();
    }

    @Override
    public Subject loginUserFromVault(String key, String reason) throws Exception {
        UserAccountVault.Credentials credentials = UserAccountVault.getInstance().tryGetCredentialsForKey(key);
        if (credentials == null) {
            throw new SecurityException("No credentials in the vault under " + key);
        }
        return subject(credentials.getUser());
    }

    @Override
    public boolean hasPermission(Object permission, IContextId contextId) {
        return true;
    }
}
