package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.ICreateOperation;
import com.cydevia.synchronizer.model.CreateResult;
import com.cydevia.synchronizer.model.TransferItem;

import org.jetbrains.annotations.NotNull;

/**
 * Value object for one create: the source item, the content sent, and its create result.
 */
public class CreateOperation extends UpdateOperation implements ICreateOperation {

    public CreateOperation(TransferItem sourceItem, TransferItem createContent, CreateResult result) {
        super(sourceItem, createContent, result);
    }

    @Override
    @NotNull
    public CreateResult getResult() {
        return (CreateResult) super.getResult();
    }
}
