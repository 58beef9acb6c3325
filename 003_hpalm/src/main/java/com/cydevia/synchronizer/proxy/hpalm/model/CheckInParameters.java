/*
 * JAXB bean for a CheckInParameters XML element, holding a Comment and an OverrideLastVersion flag
 * that are bound by field access.
 */
package com.cydevia.synchronizer.proxy.hpalm.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "CheckInParameters")
public class CheckInParameters {

    @XmlElement(name = "Comment")
    private String comment;
    @XmlElement(name = "OverrideLastVersion")
    private boolean overrideLastVersion;

    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling.
     */
    public CheckInParameters() {
    }

    public CheckInParameters(String comment) {
        this.comment = comment;
        // This repeats the boolean default, so a check-in built this way never overrides the last
        // version.
        this.overrideLastVersion = false;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean getOverrideLastVersion() {
        return overrideLastVersion;
    }

    public void setOverrideLastVersion(boolean overrideLastVersion) {
        this.overrideLastVersion = overrideLastVersion;
    }

}
