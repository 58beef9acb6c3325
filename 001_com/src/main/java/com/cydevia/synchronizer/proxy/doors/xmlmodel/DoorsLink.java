/*
 * Serves as a JAXB bean for one link element, reading the source and target attributes through the
 * annotated getters and writing them back through the plain setters. Equality and hashing use both
 * strings null-safely, so links from separate answers match when their endpoints match and can be
 * compared in lists or hash sets.
 */
package com.cydevia.synchronizer.proxy.doors.xmlmodel;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A link of a DOORS object, as <link source="<moduleId>/<Absolute Number>" target=".."/>.
 */
@XmlRootElement(name = "link")
public class DoorsLink {

    private String source;

    private String target;

    @XmlAttribute(name = "source")
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @XmlAttribute(name = "target")
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, target);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass instead of instanceof, so no subclass instance equals a plain DoorsLink and
        // equality stays symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DoorsLink other = (DoorsLink) obj;
        // Two links with both endpoints null are equal.
        return Objects.equals(source, other.source) && Objects.equals(target, other.target);
    }

    @Override
    public String toString() {
        return "DoorsLink [source=" + source + ", target=" + target + "]";
    }
}
