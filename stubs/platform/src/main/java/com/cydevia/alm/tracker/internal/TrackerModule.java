/*
 * Stand-in of the Cydevia platform: binds the tracker, kept in the given folder, as the tracker,
 * project and test management service.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.google.inject.AbstractModule;

import java.io.File;

public class TrackerModule extends AbstractModule {

    private final File folder;

    public TrackerModule(File folder) {
        this.folder = folder;
    }

    @Override
    protected void configure() {
        Tracker tracker = new Tracker(folder);
        bind(ITrackerService.class).toInstance(tracker);
        bind(IProjectService.class).toInstance(tracker);
        bind(ITestManagementService.class).toInstance(tracker);
    }
}
