/*
 * Binds the publications XML root to a list of publication entries, which JAXB fills through the
 * getter. The id property carries no annotation, so JAXB maps it through its public getter and
 * setter pair.
 */
package com.cydevia.synchronizer.proxy.doors.xmlmodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/**
 * This class wraps a collection of publications.
 * 
 */
@XmlRootElement(name = "publications")
public class DoorsPublications {

    @NotNull
    private final List<DoorsPublication> publications = new ArrayList<DoorsPublication>();

    /**
     * Stays null when the input holds no id.
     */
    private String id;

    @XmlElement(name = "publication")
    @NotNull
    public List<DoorsPublication> getPublications() {
        return publications;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
