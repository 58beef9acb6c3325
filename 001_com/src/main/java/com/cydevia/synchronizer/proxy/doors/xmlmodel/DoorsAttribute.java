package com.cydevia.synchronizer.proxy.doors.xmlmodel;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Node;

/**
 * A DOORS attribute represents a single attribute of a DOORS requirements object.
 * 
 */
@XmlRootElement(name = "attribute")
public class DoorsAttribute {

    /**
     * Defaults to "" so getName, hashCode and equals never meet null before JAXB sets the name.
     */
    @NotNull
    protected String name = "";

    @Nullable
    private RootAttributeValue attributeValue;

    @XmlAttribute(name = "name")
    public void setName(@NotNull String name) {
        this.name = name;
    }

    /**
     * @return the internal name of the attribute in DOORS.
     */
    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public RootAttributeValue getAttributeValue() {
        return attributeValue;
    }

    /**
     * Resolves the first attribute value or <code>null</code> if there is none. Further values are
     * ignored.
     * 
     * @return
     */
    @XmlTransient
    @Nullable
    public String getSingleAttributeValue() {
        Collection<String> values = getAttributeValues();
        // Takes the first value in the order given by getAttributeValues; no values gives null.
        return (values.isEmpty()) ? null : values.iterator().next();
    }

    /**
     * Resolves all the attribute values or an empty {@link Collection} if there are none.
     * 
     * @return
     */
    @XmlTransient
    @NotNull
    public Collection<String> getAttributeValues() {
        // A fresh list on every call, so callers may change it without affecting this attribute.
        Collection<String> attributeValues = new ArrayList<String>();

        // check if we got any data
        if (attributeValue != null) {
            for (Object value : attributeValue.getAttributeValues()) {
                // A DOM node contributes only its first child's value, so <v>a<b/>c</v> yields
                // "a". Any other value must be a String, or the cast throws ClassCastException.
                if (value instanceof Node) {
                    // for xml elements, take the value of the first child node
                    Node firstChild = ((Node) value).getFirstChild();
                    String stringValue = (firstChild == null) ? "" : firstChild.getNodeValue();
                    attributeValues.add(stringValue);
                } else {
                    attributeValues.add((String) value);
                }
            }
        }
        return attributeValues;
    }

    public void setAttributeValue(@Nullable RootAttributeValue attributeValue) {
        this.attributeValue = attributeValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + getAttributeValues().hashCode();
        result = prime * result + name.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Compares the resolved strings, not the raw value objects, so different DOM nodes with
        // the same text count as equal.
        Collection<String> values = getAttributeValues();
        DoorsAttribute other = (DoorsAttribute) obj;
        Collection<String> otherValues = other.getAttributeValues();
        if (!values.equals(otherValues)) {
            return false;
        }
        if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder("DoorsAttribute [name=").append(name).append(", attributeValue=").append(attributeValue).append("]")
                .toString();
    }

}
