/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.context;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

public interface IContextService {
    IContext getContextforId(IContextId id);
    IContext getLocationContext(ILocation location, boolean b);
}
