/*
 * JAXB-bound mapping between a left and a right field: both field names and the two directions are
 * XML attributes, and the value mappings are repeated "replace" child elements. The public
 * no-argument constructor lets JAXB create instances before it fills the fields.
 */
package com.cydevia.synchronizer.internal.configuration;

import com.cydevia.synchronizer.model.Direction;

import java.util.Collection;
import java.util.LinkedHashSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class FieldMappingConfiguration {

    @XmlAttribute
    private String left;
    @XmlAttribute
    private String right;
    @XmlAttribute
    private Direction direction;
    /**
     * Null when built with the three-argument constructor.
     */
    @XmlAttribute
    private Direction primaryDirection;
    /**
     * LinkedHashSet keeps the value mappings in document order and drops entries equal to one
     * already present, as judged by ValueMappingConfiguration's equals.
     */
    @XmlElement(name = "replace")
    private Collection<ValueMappingConfiguration> valueMappings = new LinkedHashSet<ValueMappingConfiguration>();

    public FieldMappingConfiguration() {
    }

    public FieldMappingConfiguration(String leftField, String rightField, Direction direction) {
        this.left = leftField;
        this.right = rightField;
        this.direction = direction;
    }

    public FieldMappingConfiguration(String leftField, String rightField, Direction direction, Direction primaryDirection) {
        this(leftField, rightField, direction);
        this.primaryDirection = primaryDirection;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }

    public Direction getDirection() {
        return direction;
    }

    public Direction getPrimaryDirection() {
        return primaryDirection;
    }

    /**
     * Returns the live collection, so changes made through it change this mapping.
     */
    public Collection<ValueMappingConfiguration> getValueMappings() {
        return valueMappings;
    }

    /**
     * Replaces the collection outright; the set's ordering and duplicate handling then depend on
     * what the caller passes.
     */
    public void setValueMappings(Collection<ValueMappingConfiguration> valueMappings) {
        this.valueMappings = valueMappings;
    }

}
