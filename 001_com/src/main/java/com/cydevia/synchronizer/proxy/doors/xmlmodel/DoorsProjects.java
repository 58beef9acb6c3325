package com.cydevia.synchronizer.proxy.doors.xmlmodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/**
 * Contains a list of DOORS projects known to a DOORS Database.
 * 
 */
@XmlRootElement(name = "projects")
public class DoorsProjects {

    @NotNull
    private List<String> projects = new ArrayList<String>();

    /**
     * Each <project> element becomes one string. With no setter, JAXB adds to the list this getter
     * returns.
     */
    @XmlElement(name = "project")
    @NotNull
    public List<String> getProjects() {
        return projects;
    }

}
