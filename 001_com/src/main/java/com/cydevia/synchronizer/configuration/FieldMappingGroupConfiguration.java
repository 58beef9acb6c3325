/*
 * JAXB-bound group of field mappings between one left-side type and one right-side type, with both
 * types as XML attributes and each mapping as a repeated "fieldMapping" element.
 */
package com.cydevia.synchronizer.configuration;

import com.cydevia.synchronizer.internal.configuration.FieldMappingConfiguration;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class FieldMappingGroupConfiguration {

    /**
     * Needed for JAXB unmarshalling; both types stay null until the attributes are read.
     */
    public FieldMappingGroupConfiguration() {
    }

    public FieldMappingGroupConfiguration(String leftType, String rightType) {
        this.leftType = leftType;
        this.rightType = rightType;
    }

    @XmlAttribute
    private String leftType;

    @XmlAttribute
    private String rightType;

    @XmlElement(name = "fieldMapping")
    private List<FieldMappingConfiguration> fieldMappings = new LinkedList<FieldMappingConfiguration>();

    /**
     * Returns the live list, so callers add or remove mappings in place.
     */
    public List<FieldMappingConfiguration> getFieldMappings() {
        return fieldMappings;
    }

    public String getLeftType() {
        return leftType;
    }

    public String getRightType() {
        return rightType;
    }

}
