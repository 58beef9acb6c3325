/*
 * Immutable pair of URL and role id. Equality and hash cover both fields, nulls included, so two
 * hyperlinks match only when URL and role both match.
 */
package com.cydevia.synchronizer.proxy.cydevia.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A hyperlink of a work item: its URL and the id of its role. Stored in baselines, hence
 * serializable.
 */
public class Hyperlink implements Serializable {

    /**
     * Fixed so hyperlinks serialized into earlier baselines still deserialize; changing it makes
     * Java reject them.
     */
    private static final long serialVersionUID = -3530672415563482147L;

    private final String url;

    private final String role;

    public Hyperlink(String url, String role) {
        this.url = url;
        this.role = role;
    }

    public String getUrl() {
        return url;
    }

    public String getRole() {
        return role;
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, role);
    }

    @Override
    public boolean equals(Object obj) {
        // Exact class comparison, so a subclass instance never equals a Hyperlink.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Hyperlink other = (Hyperlink) obj;
        return Objects.equals(url, other.url) && Objects.equals(role, other.role);
    }

    @Override
    public String toString() {
        return "Hyperlink [url=" + url + ", role=" + role + "]";
    }
}
