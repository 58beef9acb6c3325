/*
 * Stand-in of the Cydevia platform: a path in the repository, such as
 * "/projects/p/.cydevia", with an optional revision.
 */
package com.cydevia.subterra.base.location;

import java.util.Objects;

public class Location implements ILocation {

    private final String path;

    private final String revision;

    private Location(String path, String revision) {
        this.path = path;
        this.revision = revision;
    }

    public static ILocation getLocation(String path) {
        String normalized = ("/" + path).replaceAll("/+", "/");
        if (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return new Location(normalized, null);
    }

    @Override
    public ILocation append(String part) {
        return new Location(getLocation(path + "/" + part).getLocationPath(), null);
    }

    @Override
    public String getLastComponent() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String getLocationPath() {
        return path;
    }

    @Override
    public ILocation getParentLocation() {
        int slash = path.lastIndexOf('/');
        return path.equals("/") ? null : getLocation(slash == 0 ? "/" : path.substring(0, slash));
    }

    @Override
    public ILocation setRevision(String revision) {
        return new Location(path, revision);
    }

    public String getRevision() {
        return revision;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Location && ((Location) obj).path.equals(path) && Objects.equals(((Location) obj).revision, revision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, revision);
    }

    @Override
    public String toString() {
        return revision == null ? path : path + "@" + revision;
    }
}
