/*
 * Reads the definition of an attribute value and the datatype of an attribute definition through
 * reflection. It calls their public no-argument getDefinition and getType methods on the runtime
 * class, so any concrete value or definition class that exposes such a method is accepted.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif12;

import com.cydevia.synchronizer.SynchronizationException;

import java.lang.reflect.Method;

import org.eclipse.rmf.rif12.ExchangeFile.AttributeDefinition;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeValue;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinition;
import org.jetbrains.annotations.NotNull;

public final class RifUtil {

    private RifUtil() {}
    
    /**
     * Any failure is rethrown as SynchronizationException with the cause attached: a missing
     * method, an exception from the call, or a result that is not an AttributeDefinition.
     */
    @NotNull
    public static AttributeDefinition getAttributeDefinition(@NotNull AttributeValue attributeValue) {
        try {
            Method getDefinition = attributeValue.getClass().getMethod("getDefinition");
            return (AttributeDefinition) getDefinition.invoke(attributeValue);
        } catch (Exception e) {
            throw new SynchronizationException("Unexpected error loading attribute definition.", e);
        }
    }

    /**
     * Uses the same reflective pattern for getType and shares the error message with the
     * definition lookup.
     */
    @NotNull
    public static DatatypeDefinition getDatatypeDefinition(@NotNull AttributeDefinition attributeDefinition) {
        try {
            Method getType = attributeDefinition.getClass().getMethod("getType");
            return (DatatypeDefinition) getType.invoke(attributeDefinition);
        } catch (Exception e) {
            throw new SynchronizationException("Unexpected error loading attribute definition.", e);
        }
    }
}
