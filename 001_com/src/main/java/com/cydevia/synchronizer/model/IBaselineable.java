package com.cydevia.synchronizer.model;

import java.io.Serializable;

/**
 * Represents field, which can be baselineable
 *
 */
public interface IBaselineable extends Serializable {
    /**
     * @param isBaseline 
     * @return baselined or current value of {@link IBaselineable} field  
     */
    Serializable getBaselineValue(boolean isBaseline);
}
