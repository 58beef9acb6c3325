package com.cydevia.synchronizer;

import com.google.inject.Inject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.jobs.IJobService;

import org.jetbrains.annotations.NotNull;

/**
 * implementation of {@link ICommonServices}.
 */
public class CommonServices implements ICommonServices {

    /**
     * the context service.
     */
    @NotNull
    private final IContextService contextService;

    /**
     * the job service.
     */
    @NotNull
    private final IJobService jobService;

    /**
     * the synchronization service.
     */
    @NotNull
    private final ISynchronizationService synchronizationService;

    /**
     * the tracker service.
     */
    @NotNull
    private final ITrackerService trackerService;

    /**
     * Initializes a new instance of the <see cref="CommonServices"/> class.
     *
     * @param contextService the context service
     * @param jobService the job service
     * @param synchronizationService the synchronization service
     * @param trackerService the tracker service
     */
    @Inject
    public CommonServices(@NotNull IContextService contextService, @NotNull IJobService jobService,
            @NotNull ISynchronizationService synchronizationService, @NotNull ITrackerService trackerService) {
        // Guice supplies all four services through this constructor. The getters return these same
        // references, so every caller of one CommonServices instance shares them.
        this.contextService = contextService;
        this.jobService = jobService;
        this.synchronizationService = synchronizationService;
        this.trackerService = trackerService;
    }

    @Override
    @NotNull
    public IContextService getContextService() {
        return contextService;
    }

    @Override
    @NotNull
    public IJobService getJobService() {
        return jobService;
    }

    @Override
    @NotNull
    public ISynchronizationService getSynchronizationService() {
        return synchronizationService;
    }

    @Override
    @NotNull
    public ITrackerService getTrackerService() {
        return trackerService;
    }
}
