package com.cydevia.synchronizer;

import com.cydevia.synchronizer.configuration.IAttributeMapper;
import com.cydevia.synchronizer.model.Direction;
import org.jetbrains.annotations.Nullable;

import org.jetbrains.annotations.NotNull;

/**
 * access to Mapping information.
 */
public interface IMapping {

    /**
     * the configured attribute mapper.
     *
     * @return the attribute mapper
     */
    @NotNull
    IAttributeMapper getAttributeMapper();

    /**
     * Gets the default creation direction.
     *
     * @return the default creation direction, or null
     */
    @Nullable
    Direction getCreateDirection();

    /**
     * Gets the default delete direction.
     *
     * @return the default delete direction, or null
     */
    @Nullable
    Direction getDeleteDirection();
}
