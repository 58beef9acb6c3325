/*
 * JAXB adapter that writes a connection as its id alone and reads an id back as a
 * ConnectionPlaceholder. For example, "conn-a" becomes a placeholder with id "conn-a". Null maps
 * to null both ways.
 */
package com.cydevia.synchronizer.internal.configuration;

import com.cydevia.synchronizer.configuration.IConnection;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ConnectionPlaceholderAdapter extends XmlAdapter<String, IConnection> {

    @Override
    public String marshal(IConnection v) throws Exception {
        return v == null ? null : v.getId();
    }

    @Override
    public IConnection unmarshal(String v) throws Exception {
        return v == null ? null : new ConnectionPlaceholder(v);
    }

}
