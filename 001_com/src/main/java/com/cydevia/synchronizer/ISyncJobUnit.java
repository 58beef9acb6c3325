package com.cydevia.synchronizer;

import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.synchronizer.configuration.ISyncPair;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * the sync job unit.
 */
public interface ISyncJobUnit extends IJobUnit {

    /**
     * The name of the job unit factory that shall be used when creating new job units.
     */
    String NAME = "synchronizer";

    /**
     * sets the ID of the sync pair to process.
     *
     * @param id the ID
     */
    void setSyncPair(@NotNull String id);

    /**
     * sets the synchronization configuration.
     *
     * @param configuration the configuration
     */
    void setConfiguration(@NotNull Collection<ISyncPair> configuration);

    /**
     * returns true if the job unit has finished.
     *
     * @return true if finished
     */
    boolean hasFinished();
}
