/*
 * Immutable, serializable id and name pair with value equality: two options are equal only when
 * both the id and the name match, nulls included.
 */
package com.cydevia.synchronizer.model;

import java.io.Serializable;

/**
 * An id and name pair: an item type, or a value of an option field.
 */
public class Option implements Serializable {

    private static final long serialVersionUID = 8815405473617316409L;

    private final String id;

    private final String name;

    public Option(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null id or name adds 0, so an option with both null hashes to 961.
        result = prime * result + (id == null ? 0 : id.hashCode());
        result = prime * result + (name == null ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Option other = (Option) obj;
        // A matching id alone is not enough: the same id under another name is a different option.
        return (id == null ? other.id == null : id.equals(other.id))
                && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public String toString() {
        return "Option [id=" + id + ", name=" + name + "]";
    }
}
