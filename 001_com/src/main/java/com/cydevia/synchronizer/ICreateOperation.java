package com.cydevia.synchronizer;

import com.cydevia.synchronizer.model.CreateResult;

import org.jetbrains.annotations.NotNull;

/**
 * the create operation specializes the update operation.
 */
public interface ICreateOperation extends IUpdateOperation {

    /**
     * create operation stores the result of the create operation.
     * 
     * @return the create result
     */
    @Override
    @NotNull
    CreateResult getResult();
}
