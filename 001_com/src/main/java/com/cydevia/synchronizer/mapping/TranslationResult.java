/*
 * Carries a translated value plus modification and conflict flags. isConflict reports true only
 * when both flags were set, so a conflict without a modification reads as no conflict.
 */
package com.cydevia.synchronizer.mapping;

public class TranslationResult<T>
{
    private T resultValue;
    private boolean isModification;
    private boolean isConflict;
    
    public TranslationResult(T resultValue, boolean isModification, boolean isConflict)
    {
        this.resultValue = resultValue;
        this.isModification = isModification;
        this.isConflict = isConflict;
    }
    
    public T getResultValue()
    {
        return resultValue;
    }
    
    public boolean isModification()
    {
        return isModification;
    }
    
    public boolean isConflict()
    {
        if(isConflict && isModification)
        {
            return true;
        }
        return false;
    }
    
    
}
