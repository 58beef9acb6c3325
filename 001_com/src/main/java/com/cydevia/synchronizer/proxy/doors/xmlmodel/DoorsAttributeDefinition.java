/*
 * Holds one DOORS attribute definition, bound from XML by JAXB: its name, type, custom type,
 * default value, multi-valued flag and enumerated options. JAXB mappings sit on the setters,
 * except for the default value, whose mapping sits on its getter. Strings start empty and the
 * options start as an empty list, so the getters do not return null unless a setter is given null.
 * equals and hashCode both cover exactly these six values, so two definitions built from the same
 * XML compare equal.
 */
package com.cydevia.synchronizer.proxy.doors.xmlmodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.jetbrains.annotations.NotNull;

/**
 * Defines a DOORS attribute for a requirements module object.
 * 
 */
public class DoorsAttributeDefinition {

    @NotNull
    protected String name = "";

    @NotNull
    protected String attributeType = "";

    @NotNull
    protected String customAttributeType = "";

    @NotNull
    protected String defaultValue = "";

    /**
     * Left false when the multiValued XML attribute is absent.
     */
    boolean isMultiValued;

    /**
     * The getter returns this list itself, so changes made by callers also change equals and
     * hashCode.
     */
    @NotNull
    List<String> availableOptions = new ArrayList<String>();

    /**
     * @return the internal name of the attribute in DOORS.
     */
    @NotNull
    public String getName() {
        return name;
    }

    @XmlAttribute(name = "name")
    public void setName(@NotNull String name) {
        this.name = name;
    }

    /**
     * Defines the type of the attribute, e.g. int, string, etc.
     * 
     * @return
     */
    @NotNull
    public String getAttributeType() {
        return attributeType;
    }

    /**
     * The XML attribute name starts with a capital letter, unlike name and multiValued, and input
     * must match it exactly.
     */
    @XmlAttribute(name = "AttributeType")
    public void setAttributeType(@NotNull String attributeType) {
        this.attributeType = attributeType;
    }

    /**
     * Defines the custom type of the data type.
     * 
     * @return
     */
    @NotNull
    public String getCustomAttributeType() {
        return customAttributeType;
    }

    @XmlAttribute(name = "CustomAttributeType")
    public void setCustomAttributeType(@NotNull String customAttributeType) {
        this.customAttributeType = customAttributeType;
    }

    /**
     * Sets whether this is a multi-value attribute.
     */
    @XmlAttribute(name = "multiValued")
    public void setIsMultiValued(boolean isMultiValued) {
        this.isMultiValued = isMultiValued;

    };

    public boolean isMultiValued() {
        return isMultiValued;
    }

    /**
     * @return all available options if attribute type is of enumerated type
     */
    @NotNull
    public List<String> getAvailableOptions() {
        return availableOptions;
    }

    /**
     * The options are read from availableOption elements nested in a single availableOptions
     * wrapper element.
     */
    @XmlElementWrapper(name = "availableOptions")
    @XmlElement(name = "availableOption")
    public void setAvailableOptions(@NotNull List<String> availableOptions) {
        this.availableOptions = availableOptions;
    }

    /**
     * @return the value if nothing is set on the DOORS source element, or an empty {@link String} if
     *         there is also no default value set.
     */
    @XmlElement(name = "defaultValue")
    @NotNull
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * JAXB pairs this setter with the getter that carries the defaultValue element mapping.
     */
    public void setDefaultValue(@NotNull String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public int hashCode() {
        // Example for a definition with every value at its default: 1, then 31, then 962 (an empty
        // list hashes to 1), 29822, 924482, 28660179 after adding 1237 for false, and finally
        // 888465549.
        final int prime = 31;
        int result = 1;
        result = prime * result + attributeType.hashCode();
        result = prime * result + availableOptions.hashCode();
        result = prime * result + customAttributeType.hashCode();
        result = prime * result + defaultValue.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (isMultiValued ? 1231 : 1237);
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
        DoorsAttributeDefinition other = (DoorsAttributeDefinition) obj;
        if (!attributeType.equals(other.attributeType)) {
            return false;
        }
        // List equality depends on order, so the same options in a different order make the
        // definitions unequal.
        if (!availableOptions.equals(other.availableOptions)) {
            return false;
        }
        if (!customAttributeType.equals(other.customAttributeType)) {
            return false;
        }
        if (!defaultValue.equals(other.defaultValue)) {
            return false;
        }
        if (isMultiValued != other.isMultiValued) {
            return false;
        }
        if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder("DoorsAttributeDefinition [name=").append(name).append(", attributeType=").append(attributeType)
                .append(", customAttributeType=").append(customAttributeType).append(", defaultValue=").append(defaultValue)
                .append(", isMultiValued=").append(isMultiValued).append(", availableOptions=").append(availableOptions).append("]")
                .toString();
    }

}
