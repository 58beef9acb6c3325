/*
 * Mapping setup for a sync pair: two hierarchy directions, a default field mapping group and any
 * further groups, with each group covering one pair of left and right types.
 */
package com.cydevia.synchronizer.configuration;

import com.cydevia.synchronizer.model.Direction;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * FIELD access makes JAXB bind the private fields directly, so the getters and setters below are
 * not part of the XML form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MappingConfiguration {

    @XmlAttribute
    private Direction hierarchyDirection;

    @XmlAttribute
    private Direction primaryHierarchyDirection;

    @XmlElement
    private FieldMappingGroupConfiguration defaultMappingGroup;

    /**
     * Each extra group is written as a repeated "fieldMappingGroup" element; the list starts
     * empty.
     */
    @XmlElement(name = "fieldMappingGroup")
    private List<FieldMappingGroupConfiguration> fieldMappingGroups = new LinkedList<FieldMappingGroupConfiguration>();

    /**
     * Should be used only for JAXB
     */
    @Deprecated
    public MappingConfiguration() {
    }

    /**
     * Both hierarchy directions stay null until their setters are called.
     */
    public MappingConfiguration(FieldMappingGroupConfiguration defaultMappingGroup) {
        this.defaultMappingGroup = defaultMappingGroup;
    }

    public Direction getHierarchyDirection() {
        return hierarchyDirection;
    }

    public Direction getPrimaryHierarchyDirection() {
        return primaryHierarchyDirection;
    }

    public void setHierarchyDirection(Direction hierarchyDirection) {
        this.hierarchyDirection = hierarchyDirection;
    }

    public void setPrimaryHierarchyDirection(Direction primaryHierarchyDirection) {
        this.primaryHierarchyDirection = primaryHierarchyDirection;
    }

    /**
     * Returns the live list, so groups are added or removed in place.
     */
    public List<FieldMappingGroupConfiguration> getFieldMappingGroups() {
        return fieldMappingGroups;
    }

    public FieldMappingGroupConfiguration getDefaultMappingGroup() {
        return defaultMappingGroup;
    }

}
