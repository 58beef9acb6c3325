/*
 * JAXB root for a defect-links element that keeps each nested defect-link in one list.
 */
package com.cydevia.synchronizer.proxy.hpalm.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "defectLink" })
@XmlRootElement(name = "defect-links")
public class DefectLinks {

    @XmlElement(name = "defect-link")
    protected List<DefectLink> defectLink = new ArrayList<>();

    /**
     * Gets the defect link.
     *
     * @return the list of defect links
     **/
    public List<DefectLink> getDefectLink() {
        // The field starts as an empty list; this guard still returns a list if it is ever set to
        // null.
        if (defectLink == null) {
            defectLink = new ArrayList<>();
        }
        // The live list is returned, so callers add links here and the marshaller writes them out.
        return this.defectLink;
    }

}
