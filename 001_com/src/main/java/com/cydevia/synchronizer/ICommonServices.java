package com.cydevia.synchronizer;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.jobs.IJobService;

import org.jetbrains.annotations.NotNull;

/**
 * Interface that defines a collection of common interfaces.
 */
public interface ICommonServices {

    /**
     * Gets the context service.
     *
     * @return the context service
     */
    @NotNull
    IContextService getContextService();

    /**
     * Gets the job service.
     *
     * @return the job service
     */
    @NotNull
    IJobService getJobService();

    /**
     * Gets the synchronization service.
     *
     * @return the synchronization service
     */
    @NotNull
    ISynchronizationService getSynchronizationService();

    /**
     * Gets the tracker service.
     *
     * @return the tracker service
     */
    @NotNull
    ITrackerService getTrackerService();
}
