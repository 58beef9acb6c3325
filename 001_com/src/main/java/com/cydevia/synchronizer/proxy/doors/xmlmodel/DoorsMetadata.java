/*
 * Binds the metadata XML root to a list of attribute definitions. The definitions are read from
 * attribute elements inside an attributes wrapper. Equality and hash come from that list alone, so
 * both the order and every field of each definition count.
 */
package com.cydevia.synchronizer.proxy.doors.xmlmodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/**
 * This class wraps a collection of attribute definitions for a module.
 * 
 */
@XmlRootElement(name = "metadata")
public class DoorsMetadata {

    @NotNull
    private List<DoorsAttributeDefinition> attributes = new ArrayList<DoorsAttributeDefinition>();

    /**
     * JAXB reads the mapping from this setter and pairs it with getAttributeDefinitions.
     */
    @XmlElementWrapper(name = "attributes")
    @XmlElement(name = "attribute")
    public void setAttributeDefinitions(@NotNull List<DoorsAttributeDefinition> attributes) {
        this.attributes = attributes;
    }

    /**
     * @return the definition for all the attributes available in a DOORS Module
     */
    @NotNull
    public List<DoorsAttributeDefinition> getAttributeDefinitions() {
        // Returns the stored list itself, not a copy.
        return attributes;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With no definitions the result is 31 * 1 + 1 = 32, since an empty list hashes to 1.
        result = prime * result + attributes.hashCode();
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
        DoorsMetadata other = (DoorsMetadata) obj;
        if (!attributes.equals(other.attributes)) {
            return false;
        }
        return true;
    }

}
