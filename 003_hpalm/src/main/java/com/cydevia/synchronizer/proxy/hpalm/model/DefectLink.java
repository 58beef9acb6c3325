package com.cydevia.synchronizer.proxy.hpalm.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * JAXB mapping of a link from a defect to a second endpoint. The empty propOrder leaves child
 * element order unspecified, so elements are matched by name, not position.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "defect-link")
public class DefectLink {

    // The ids are boxed Integers, so an absent element stays null rather than becoming 0.
    // Unannotated fields such as id, owner and comment bind to elements named exactly after the
    // field.
    protected Integer id;
    // The hyphenated element names must match the XML exactly. Renaming a Java field does not
    // change them, but removing an annotation would.
    @XmlElement(name = "first-endpoint-id")
    protected Integer firstEndpointId;
    @XmlElement(name = "second-endpoint-id")
    protected Integer secondEndpointId;
    @XmlElement(name = "second-endpoint-type")
    protected String secondEndpointType;
    protected String owner;
    // Read and written as xs:dateTime. An absent element leaves this null.
    @XmlElement(name = "creation-time")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationTime;
    protected String comment;
    @XmlElement(name = "second-endpoint-status")
    protected String secondEndpointStatus;
    @XmlElement(name = "second-endpoint-name")
    protected String secondEndpointName;

    /**
     * Gets the value of the id property.
     *
     * @return the id
     **/
    public Integer getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value the new id
     **/
    public void setId(Integer value) {
        this.id = value;
    }

    /**
     * Gets the value of the firstEndpointId property.
     *
     * @return the first endpoint id
     **/
    public Integer getFirstEndpointId() {
        return firstEndpointId;
    }

    /**
     * Sets the value of the firstEndpointId property.
     *
     * @param value the new first endpoint id
     **/
    public void setFirstEndpointId(Integer value) {
        this.firstEndpointId = value;
    }

    /**
     * Gets the value of the secondEndpointId property.
     *
     * @return the second endpoint id
     **/
    public Integer getSecondEndpointId() {
        return secondEndpointId;
    }

    /**
     * Sets the value of the secondEndpointId property.
     *
     * @param value the new second endpoint id
     **/
    public void setSecondEndpointId(Integer value) {
        this.secondEndpointId = value;
    }

    /**
     * Gets the value of the secondEndpointType property.
     *
     * @return the second endpoint type
     **/
    public String getSecondEndpointType() {
        return secondEndpointType;
    }

    /**
     * Sets the value of the secondEndpointType property.
     *
     * @param value the new second endpoint type
     **/
    public void setSecondEndpointType(String value) {
        this.secondEndpointType = value;
    }

    /**
     * Gets the value of the owner property.
     *
     * @return the owner
     **/
    public String getOwner() {
        return owner;
    }

    /**
     * Sets the value of the owner property.
     *
     * @param value the new owner
     **/
    public void setOwner(String value) {
        this.owner = value;
    }

    /**
     * Gets the value of the creationTime property.
     *
     * @return the creation time
     **/
    public XMLGregorianCalendar getCreationTime() {
        return creationTime;
    }

    /**
     * Sets the value of the creationTime property.
     *
     * @param value the new creation time
     **/
    public void setCreationTime(XMLGregorianCalendar value) {
        this.creationTime = value;
    }

    /**
     * Gets the value of the comment property.
     *
     * @return the comment
     **/
    public String getComment() {
        return comment;
    }

    /**
     * Sets the value of the comment property.
     *
     * @param value the new comment
     **/
    public void setComment(String value) {
        this.comment = value;
    }

    /**
     * Gets the value of the secondEndpointStatus property.
     *
     * @return the second endpoint status
     **/
    public String getSecondEndpointStatus() {
        return secondEndpointStatus;
    }

    /**
     * Sets the value of the secondEndpointStatus property.
     *
     * @param value the new second endpoint status
     **/
    public void setSecondEndpointStatus(String value) {
        this.secondEndpointStatus = value;
    }

    /**
     * Gets the value of the secondEndpointName property.
     *
     * @return the second endpoint name
     **/
    public String getSecondEndpointName() {
        return secondEndpointName;
    }

    /**
     * Sets the value of the secondEndpointName property.
     *
     * @param value the new second endpoint name
     **/
    public void setSecondEndpointName(String value) {
        this.secondEndpointName = value;
    }

}
