package com.cydevia.synchronizer.proxy.hpalm.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The field metadata of one entity type, as the customization resource lists it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Fields")
public class Fields {

    @XmlElement(name = "Field")
    protected List<Field> field;

    public List<Field> getField() {
        if (field == null) {
            field = new ArrayList<>();
        }
        return this.field;
    }
}
