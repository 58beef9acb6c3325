/*
 * Action that carries an attribute id and a string value.
 */
package com.cydevia.synchronizer.proxy.cydevia;

import com.cydevia.synchronizer.IAction;

public interface ISetAttributeAction extends IAction {
    
    public String getValue();
    public String getId();
}
