package com.cydevia.synchronizer;

import com.cydevia.synchronizer.model.ItemKey;
import com.cydevia.synchronizer.model.Side;

/**
 * Interface the stores the mapping between left and right items.
 */
public interface IConnectionMap {

    /**
     * get the target id for a source id.
     * 
     * @param id
     *            source id
     * @param side
     *            the side the source id belongs to
     * @return the target id
     */
    String getTargetId(String id, Side side);

    /**
     * get the target id for a source id. if the strict flag is set, and the id was created in the possible scope, then
     * return null.
     * 
     * @param id
     *            source id
     * @param side
     *            the side the source id belongs to
     * @param strict
     *            if true, return null if the source id was added to possible scope
     * @return the target id
     */
    String getTargetId(String id, Side side, boolean strict);

    /**
     * get the target key for a source id.
     * 
     * @param id
     *            source id
     * @param side
     *            the side the source id belongs to
     * @return the target key
     */
    ItemKey getTargetKey(String id, Side side);

    /**
     * adds a new connection between a left and right id. The side determines which one is the source id and which one
     * is the target id.
     * 
     * @param leftId
     *            leftId
     * @param rightId
     *            rightId
     * @param side
     *            source side
     */
    void addConnection(String leftId, String rightId, Side side);

    /**
     * deletes a connection by either the right or the left id.
     * 
     * @param id
     *            id to delete
     * @param side
     *            specifies if the id is a left or right id
     */
    void deleteConnection(String id, Side side);

    /**
     * returns true if the id is already in the possible scope.
     * 
     * @param sourceId
     *            the source id
     * @param side
     *            the side
     * @param targetId
     *            the target id
     * @return true if the id is already in the possible scope.
     */
    @Deprecated
    boolean existsInScope(String sourceId, Side side, String targetId);

    /**
     * adds the id to the scope.
     * 
     * @param sourceId
     *            the source id
     * @param side
     *            the side
     * @param targetId
     *            the target id
     */
    @Deprecated
    void addToScope(String sourceId, Side side, String targetId);
}
