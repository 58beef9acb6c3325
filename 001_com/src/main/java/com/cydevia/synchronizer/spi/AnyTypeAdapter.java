package com.cydevia.synchronizer.spi;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Lets JAXB bind interface-typed properties: the value is passed through unchanged.
 */
public class AnyTypeAdapter extends XmlAdapter<Object, Object> {

    @Override
    public Object unmarshal(Object v) {
        return v;
    }

    @Override
    public Object marshal(Object v) {
        return v;
    }
}
