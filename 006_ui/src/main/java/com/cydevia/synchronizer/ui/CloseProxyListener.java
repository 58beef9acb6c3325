package com.cydevia.synchronizer.ui;

import com.cydevia.synchronizer.model.IProxy;

import java.util.Enumeration;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * A listener which invokes {@link IProxy#close()} on all {@link IProxy} session attributes,
 * when the session is destroyed.
 */
public class CloseProxyListener implements HttpSessionBindingListener, HttpSessionListener {
    @Override
    public void valueBound(HttpSessionBindingEvent event) {
        // Nothing to do
    }

    /**
     * On un-binding of a {@link IProxy} instance, the proxies {@link IProxy#close()} method is invoked.
     */
    @Override
    public void valueUnbound(HttpSessionBindingEvent event) {
        Object value = event.getValue();
        if (value instanceof IProxy)
            ((IProxy) value).close();
    }

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        // Nothing to do
    }

    /**
     * Invoked on session destruction; closes every {@link IProxy} stored as a session attribute.
     */
    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        Enumeration<String> attributeNames = event.getSession().getAttributeNames();
        while (attributeNames.hasMoreElements()) {
            String attributeName = attributeNames.nextElement();
            Object value = event.getSession().getAttribute(attributeName);
            if (value instanceof IProxy)
                ((IProxy) value).close();
        }
    }

}
