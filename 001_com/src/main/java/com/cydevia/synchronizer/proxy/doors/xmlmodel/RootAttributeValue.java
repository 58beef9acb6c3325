/*
 * Binds an "attributeValue" XML element whose mixed content, meaning text runs and any child
 * elements, is held as one list of objects. When the setter receives Saxon NodeInfo nodes, each is
 * replaced by its string value, so the stored list holds strings. Any other list is stored as
 * given. Equality and hashing depend only on that list.
 */
package com.cydevia.synchronizer.proxy.doors.xmlmodel;

import com.icl.saxon.om.NodeInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name="attributeValue")
public class RootAttributeValue {
    /**
     * Starts as an empty list so that the getter, equals and hashCode never see null.
     */
    @NotNull
    private List<Object> attributeValues = new ArrayList<Object>();
    
    @XmlMixed
    @XmlAnyElement
    @NotNull
    public List<Object> getAttributeValues() {
        return this.attributeValues;
    }
    
    public void setAttributeValues(@NotNull List<Object> attributeValues) {
        this.attributeValues = processAttributeValues(attributeValues);
    }
    
    //Check if saxon objects are set
    @NotNull
    private List<Object> processAttributeValues(@NotNull List<Object> attributeValues) {
        List<Object> processedAttributeValues = new ArrayList<Object>();
        // Only the first element is checked, and if it is a NodeInfo every element is cast. A list
        // with a NodeInfo first and some other type later would throw ClassCastException. An empty
        // list takes the other branch.
        if(!attributeValues.isEmpty() && attributeValues.get(0) instanceof NodeInfo) {
            for(int i = 0; i < attributeValues.size(); i++) {
                NodeInfo nodeInfo = (NodeInfo)attributeValues.get(i);
                String value = nodeInfo.getStringValue();
                processedAttributeValues.add(value);
            }
            return processedAttributeValues;
        }
        // The caller's list instance is kept without copying, so later changes the caller makes to
        // it show up here.
        processedAttributeValues = attributeValues;
        return processedAttributeValues;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The list's hashCode is built from its elements, so two instances with equal values in
        // the same order hash alike.
        result = prime * result + attributeValues.hashCode();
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
        RootAttributeValue other = (RootAttributeValue) obj;
        if (!attributeValues.equals(other.attributeValues)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "RootAttributeValue [attributeValues=" + attributeValues + "]";
    }
}
