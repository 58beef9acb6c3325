/*
 * Pairs one value from each side of a mapping for XML binding.
 */
package com.cydevia.synchronizer.proxy.configuration;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One Cydevia value paired with one ReqIF value. Both are written as XML attributes.
 */
public class ValueMapping {

    private String cydeviaValue;
    private String reqIfValue;

    /**
     * JAXB needs this constructor: it creates the instance first and then fills both attributes
     * through the setters, so both values are null until then.
     */
    public ValueMapping() {
    }

    public ValueMapping(String cydeviaValue, String reqIfValue) {
        this.cydeviaValue = cydeviaValue;
        this.reqIfValue = reqIfValue;
    }

    @XmlAttribute
    public String getCydeviaValue() {
        return cydeviaValue;
    }

    public void setCydeviaValue(final String cydeviaValue) {
        this.cydeviaValue = cydeviaValue;
    }

    @XmlAttribute
    public String getReqIfValue() {
        return reqIfValue;
    }

    public void setReqIfValue(final String reqIfValue) {
        this.reqIfValue = reqIfValue;
    }
}
