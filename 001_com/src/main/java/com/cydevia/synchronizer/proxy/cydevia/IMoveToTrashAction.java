/*
 * Marks an action as move-to-trash; it adds no methods.
 */
package com.cydevia.synchronizer.proxy.cydevia;

import com.cydevia.synchronizer.IAction;

public interface IMoveToTrashAction extends IAction {
    
    //marker interface
}
