/*
 * Stand-in of the Cydevia platform: the permission to administer an action.
 */
package com.cydevia.platform.security;

public class AdministrationPermission {

    private final String action;

    private AdministrationPermission(String action) {
        this.action = action;
    }

    public static AdministrationPermission forAction(String action) {
        return new AdministrationPermission(action);
    }

    @Override
    public String toString() {
        return "AdministrationPermission " + action;
    }
}
