/*
 * Holds one JAXB-bound DOORS object as a tree node. Its attribute list sits under an attributes
 * wrapper and its child objects under a children wrapper, whose elements bind recursively to this
 * same class. equals, hashCode and toString all descend through the whole subtree, so their cost
 * grows with its size.
 */
package com.cydevia.synchronizer.proxy.doors.xmlmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A DOORS object with its attributes and child objects:
 * <Object><attributes><attribute name="..">…</attribute>…</attributes><children><Object>…</Object></children></Object>.
 */
@XmlRootElement(name = "Object")
public class DoorsObject {

    /**
     * Final with no setter, so JAXB fills it through getAttributes; the getter returns this live
     * list, and a caller's changes alter the object.
     */
    @NotNull
    private final List<DoorsAttribute> attributes = new ArrayList<DoorsAttribute>();

    /**
     * Null when the object has no <children> element.
     */
    @Nullable
    private List<DoorsObject> children;

    @XmlElementWrapper(name = "attributes")
    @XmlElement(name = "attribute")
    @NotNull
    public List<DoorsAttribute> getAttributes() {
        return attributes;
    }

    @XmlElementWrapper(name = "children")
    @XmlElement(name = "Object")
    @Nullable
    public List<DoorsObject> getChildren() {
        return children;
    }

    /**
     * Used by JAXB for the children wrapper; passing null marks the object as having no children
     * element.
     */
    public void setChildren(@Nullable List<DoorsObject> children) {
        this.children = children;
    }

    @Override
    public int hashCode() {
        return Objects.hash(attributes, children);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DoorsObject other = (DoorsObject) obj;
        // A null children list and an empty one are not equal, so an empty children element and a
        // missing one give objects that differ.
        return attributes.equals(other.attributes) && Objects.equals(children, other.children);
    }

    @Override
    public String toString() {
        return "DoorsObject [attributes=" + attributes + ", children=" + children + "]";
    }
}
