package com.cydevia.synchronizer;

import com.cydevia.synchronizer.model.Side;

/**
 * the conflict log interface used to log merge conflicts during three-way merge.
 */
public interface IConflictLog {

    /**
     * reports a conflict.
     *
     * @param leftId the left id
     * @param rightId the right id
     * @param side offending side
     */
    void reportConflict(String leftId, String rightId, Side side);

    /**
     * informs the conflict log that there is currently a merge going on for the identified items.
     *
     * @param leftId the left id
     * @param rightId the right id
     */
    void current(String leftId, String rightId);
}
