/*
 * Looks up a project document at the location built from a space and a document name, and returns
 * the module or null. It is packaged as a PrivilegedAction so that code which runs such actions
 * can execute the lookup.
 */
package com.cydevia.synchronizer.proxy.cydevia.internal;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.subterra.base.location.Location;

import java.security.PrivilegedAction;

import org.jetbrains.annotations.NotNull;

public final class FindDocument implements PrivilegedAction<IModule> {

    @NotNull
    private final IProject    project;
    @NotNull
    private final String      space;
    @NotNull
    private final String      documentName;
    @NotNull
    private final ITrackerService	trackerService;

    public FindDocument(@NotNull IProject project, @NotNull String space, @NotNull String documentName, @NotNull ITrackerService trackerService) {
        this.project = project;
        this.space = space;
        this.documentName = documentName;
       	this.trackerService = trackerService;
    }

    @Override
    public IModule run() {
    		// The path joins space and name with a slash: space "Design" and name "Spec" give the
    		// location "Design/Spec".
    		IModule module = trackerService.getModuleManager().getModule(project,Location.getLocation(space + "/" + documentName));
        // A module handle that cannot be resolved becomes null, so callers need only test for
        // null.
        return module.isUnresolvable() ? null : module;
    }
}
