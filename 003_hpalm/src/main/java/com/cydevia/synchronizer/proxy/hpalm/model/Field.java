package com.cydevia.synchronizer.proxy.hpalm.model;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Metadata for one ALM field: labels, names, type, list id and flags. This differs from
 * Entity.Fields.Field, which carries values. The empty propOrder leaves element order unspecified.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "Field")
public class Field {

    // Editable and SupportsMultivalue are primitive booleans, so an absent element reads as false.
    @XmlElement(name = "Editable")
    protected boolean editable;
    @XmlAttribute(name = "Label", required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String label;
    // Null when the element is absent.
    @XmlElement(name = "List-Id")
    protected BigInteger listId;
    // Name, Label and PhysicalName are required attributes, while Editable, List-Id,
    // SupportsMultivalue and Type are child elements.
    @XmlAttribute(name = "Name", required = true)
    protected String name;
    @XmlAttribute(name = "PhysicalName", required = true)
    protected String physicalName;
    @XmlElement(name = "SupportsMultivalue")
    protected boolean supportsMultivalue;
    @XmlElement(name = "Type", required = true)
    protected String type;

    /**
     * Gets the value of the label property.
     *
     * @return the label
     **/
    public String getLabel() {
        return label;
    }

    /**
     * Gets the value of the listId property.
     *
     * @return the list id
     **/
    public BigInteger getListId() {
        return listId;
    }

    /**
     * Gets the value of the name property.
     *
     * @return the name
     **/
    public String getName() {
        return name;
    }

    /**
     * Gets the value of the physicalName property.
     *
     * @return the physical name
     **/
    public String getPhysicalName() {
        return physicalName;
    }

    /**
     * Gets the value of the type property.
     *
     * @return the type
     **/
    public String getType() {
        return type;
    }

    /**
     * Checks if is editable.
     *
     * @return true, if is editable
     **/
    public boolean isEditable() {
        return editable;
    }

    /**
     * Sets the value of the editable property.
     *
     * @param value the new editable
     **/
    public void setEditable(boolean value) {
        this.editable = value;
    }

    /**
     * Sets the value of the label property.
     *
     * @param value the new label
     **/
    public void setLabel(String value) {
        this.label = value;
    }

    /**
     * Sets the value of the listId property.
     *
     * @param value the new list id
     **/
    public void setListId(BigInteger value) {
        this.listId = value;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value the new name
     **/
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Sets the value of the physicalName property.
     *
     * @param value the new physical name
     **/
    public void setPhysicalName(String value) {
        this.physicalName = value;
    }

    /**
     * Sets the supports multivalue.
     *
     * @param value the new supports multivalue
     **/
    public void setSupportsMultivalue(boolean value) {
        this.supportsMultivalue = value;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value the new type
     **/
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Supports multivalue.
     *
     * @return true, if successful
     **/
    public boolean supportsMultivalue() {
        // The accessor is not named isSupportsMultivalue, so bean introspection will not see it as
        // a property. JAXB reads the field instead.
        return supportsMultivalue;
    }
}
