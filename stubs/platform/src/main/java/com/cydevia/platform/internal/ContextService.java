/*
 * Stand-in of the Cydevia platform: contexts. A project p lives in the repository
 * under /projects/p, the global context at the root.
 */
package com.cydevia.platform.internal;

import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

public class ContextService implements IContextService {

    private static final String PROJECTS = "/projects/";

    @Override
    public IContext getContextforId(IContextId id) {
        final String name = id.getContextName();
        return new IContext() {
            @Override
            public IContextId getId() {
                return id;
            }

            @Override
            public ContextNature getNature() {
                return name == null ? ContextNature.GLOBAL_NATURE : ContextNature.PROJECT_NATURE;
            }

            @Override
            public ILocation getLocation() {
                return Location.getLocation(name == null ? "/" : PROJECTS + name);
            }
        };
    }

    @Override
    public IContext getLocationContext(ILocation location, boolean b) {
        String path = location.getLocationPath() + "/";
        String project = null;
        if (path.startsWith(PROJECTS) && path.length() > PROJECTS.length() + 1) {
            project = path.substring(PROJECTS.length(), path.indexOf('/', PROJECTS.length()));
        }
        return getContextforId(project == null ? ContextId.getGlobalContextId("default") : ContextId.getContextIdFromClusterAndContext("default", project));
    }
}
