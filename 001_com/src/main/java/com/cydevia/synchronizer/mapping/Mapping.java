/*
 * Holds what a loaded mapping configuration produces: the attribute mapper and the optional
 * directions used for creation and deletion. It has no logic of its own, and callers read all
 * three values through the IMapping getters.
 */
package com.cydevia.synchronizer.mapping;

import com.cydevia.synchronizer.IMapping;
import com.cydevia.synchronizer.configuration.IAttributeMapper;
import com.cydevia.synchronizer.model.Direction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Mapping implements IMapping
{
    /**
     * Null when the configuration gave no create direction; the getter passes the null through
     * unchanged.
     */
    private final Direction createDirection;
    /**
     * Null when no delete direction was given, exactly like createDirection.
     */
    private final Direction deleteDirection;
    @NotNull
    private final IAttributeMapper attributeMapper;

    public Mapping(@NotNull IAttributeMapper attributeMapper, @Nullable Direction createDirection, @Nullable Direction deleteDirection)
    {
        this.attributeMapper = attributeMapper;
        this.createDirection = createDirection;
        this.deleteDirection = deleteDirection;
    }

    @Override
    @Nullable
    public Direction getCreateDirection()
    {
        return createDirection;
    }

    @Override
    @Nullable
    public Direction getDeleteDirection()
    {
        return deleteDirection;
    }
    
    @Override
    @NotNull
    public IAttributeMapper getAttributeMapper()
    {
        return attributeMapper;
    }
}
