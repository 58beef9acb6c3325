/*
 * Immutable, serializable pair of a role and a target item id, compared by both values; a null
 * role or target equals only another null in the same place.
 */
package com.cydevia.synchronizer.model;

import java.io.Serializable;

/**
 * A link of an item to another item of the same side, under a role.
 */
public class Relation implements Serializable {

    private static final long serialVersionUID = -2290342870716331652L;

    private final String role;

    private final String targetId;

    public Relation(String role, String targetId) {
        this.role = role;
        this.targetId = targetId;
    }

    public String getRole() {
        return role;
    }

    public String getTargetId() {
        return targetId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (role == null ? 0 : role.hashCode());
        result = prime * result + (targetId == null ? 0 : targetId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // This uses instanceof rather than a class check, so an instance of a subclass can equal a
        // plain Relation with the same role and target. It also returns false for null.
        if (!(obj instanceof Relation)) {
            return false;
        }
        Relation other = (Relation) obj;
        // The role counts: the same target under two roles gives two different relations.
        return (role == null ? other.role == null : role.equals(other.role))
                && (targetId == null ? other.targetId == null : targetId.equals(other.targetId));
    }

    @Override
    public String toString() {
        return "Relation [role=" + role + ", targetId=" + targetId + "]";
    }
}
