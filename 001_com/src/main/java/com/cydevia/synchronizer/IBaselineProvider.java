package com.cydevia.synchronizer;

import com.cydevia.synchronizer.model.Side;

import java.util.Map;

/**
 * provider interface that is responsible supplying the baseline between systems.
 * Necessary for three-way merge synchronization.
 */
public interface IBaselineProvider extends ISynchronizationHook {

    /**
     * loads the baseline content for a given id.
     *
     * @param id the id
     * @param side the side
     * @return the old state in a neutral format of the item if found; null otherwise
     */
    Map<String, Object> loadBaseline(String id, Side side);
}
