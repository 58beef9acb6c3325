/*
 * Binds a publication XML element to five string XML attributes and a list of requirement objects.
 * The attribute names follow the property names (author, version, publicationDate,
 * publicationTool, databaseIdentifier), because @XmlAttribute is given no name. The strings stay
 * null until JAXB or a caller sets them, and equals and hashCode treat null as a value of its own.
 * The requirements list has no setter, so JAXB fills the list returned by the getter.
 */
package com.cydevia.synchronizer.proxy.doors.xmlmodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a DOORS publication with its requirements.
 * 
 */
@XmlRootElement(name = "publication")
public class DoorsPublication {

    /**
     * Each of these five fields is read from the XML attribute of the same name.
     */
    private String author; // Attribute

    private String version; // Attribute

    private String publicationDate; // Attribute

    private String publicationTool; // Attribute

    private String databaseIdentifier;// Attribute

    /**
     * The list is final and never replaced, so JAXB and callers must add to it through
     * getRequirements.
     */
    @NotNull
    private final List<DoorsObject> requirements = new ArrayList<DoorsObject>();

    /**
     * Requirement elements are named Object, with a capital letter, and sit inside a requirements
     * wrapper.
     */
    @XmlElementWrapper(name = "requirements")
    @XmlElement(name = "Object")
    @NotNull
    public List<DoorsObject> getRequirements() {
        return requirements;
    }

    @NotNull
    public String getAuthor() {
        return author;
    }

    @XmlAttribute
    public void setAuthor(@NotNull String author) {
        this.author = author;
    }

    @NotNull
    public String getVersion() {
        return version;
    }

    @XmlAttribute
    public void setVersion(@NotNull String version) {
        this.version = version;
    }

    @NotNull
    public String getPublicationDate() {
        return publicationDate;
    }

    @XmlAttribute
    public void setPublicationDate(@NotNull String publicationDate) {
        this.publicationDate = publicationDate;
    }

    @NotNull
    public String getPublicationTool() {
        return publicationTool;
    }

    @XmlAttribute
    public void setPublicationTool(@NotNull String publicationTool) {
        this.publicationTool = publicationTool;
    }

    @NotNull
    public String getDatabaseIdentifier() {
        return databaseIdentifier;
    }

    @XmlAttribute
    public void setDatabaseIdentifier(@NotNull String databaseIdentifier) {
        this.databaseIdentifier = databaseIdentifier;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0 at its step. Example with every string null and no requirements: 1,
        // then 31, 961, 29791, 923521, then 28629152 after adding 1 for the empty list, and
        // 887503712 after version.
        result = prime * result + ((author == null) ? 0 : author.hashCode());
        result = prime * result + ((databaseIdentifier == null) ? 0 : databaseIdentifier.hashCode());
        result = prime * result + ((publicationDate == null) ? 0 : publicationDate.hashCode());
        result = prime * result + ((publicationTool == null) ? 0 : publicationTool.hashCode());
        if (requirements != null) {
            result = prime * result + ((requirements == null) ? 0 : requirements.hashCode());
        }
        result = prime * result + ((version == null) ? 0 : version.hashCode());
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
        DoorsPublication other = (DoorsPublication) obj;
        // Each field is compared null-safely in the same order as hashCode, so two publications
        // that are both missing the same attributes still compare equal.
        if (author == null) {
            if (other.author != null) {
                return false;
            }
        } else if (!author.equals(other.author)) {
            return false;
        }
        if (databaseIdentifier == null) {
            if (other.databaseIdentifier != null) {
                return false;
            }
        } else if (!databaseIdentifier.equals(other.databaseIdentifier)) {
            return false;
        }
        if (publicationDate == null) {
            if (other.publicationDate != null) {
                return false;
            }
        } else if (!publicationDate.equals(other.publicationDate)) {
            return false;
        }
        if (publicationTool == null) {
            if (other.publicationTool != null) {
                return false;
            }
        } else if (!publicationTool.equals(other.publicationTool)) {
            return false;
        }
        // The requirements lists are compared element by element and in order, using
        // DoorsObject.equals.
        if (requirements == null) {
            if (other.requirements != null) {
                return false;
            }
        } else if (requirements != null) {
            if (!requirements.equals(other.requirements)) {
                return false;
            }
        }
        if (version == null) {
            if (other.version != null) {
                return false;
            }
        } else if (!version.equals(other.version)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The requirements part is built from the list's toString, which calls toString on each
        // DoorsObject.
        return new StringBuilder("DoorsPublication [author=").append(author).append(", version=").append(version)
                .append(", publicationDate=").append(publicationDate).append(", publicationTool=").append(publicationTool)
                .append(", databaseIdentifier=").append(databaseIdentifier).append(", requirements=").append(requirements)
                .append("]").toString();
    }

}
