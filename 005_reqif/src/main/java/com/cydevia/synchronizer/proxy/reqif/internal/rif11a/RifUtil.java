package com.cydevia.synchronizer.proxy.reqif.internal.rif11a;

import com.cydevia.synchronizer.SynchronizationException;

import java.lang.reflect.Method;

import org.eclipse.rmf.rif11.ExchangeFile.AttributeDefinition;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeValue;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinition;
import org.jetbrains.annotations.NotNull;

/**
 * A collection of helper methods for working with the Eclipse implementation of the RIF 1.1a standard.
 */
public final class RifUtil {

    /**
     * Holds only static helpers and cannot be instantiated.
     */
    private RifUtil() {
        //utility class
    }

    /**
     * Method to dynamically get the attribute definition reflectively.
     * 
     * @param attributeValue
     *            the attribute, never null
     * @return the definition, not null
     */
    @NotNull
    public static AttributeDefinition getAttributeDefinition(@NotNull AttributeValue attributeValue) {
        // Looks up a public no-argument getDefinition on the runtime class of the value. A missing
        // method, a failed invocation or a result of another type is wrapped in a
        // SynchronizationException.
        try {
            Method eGetM = attributeValue.getClass().getMethod("getDefinition");
            return (AttributeDefinition) eGetM.invoke(attributeValue);
        } catch (Exception e) {
            throw new SynchronizationException("Unexpected error loading attribute definition.", e);
        }
    }

    /**
     * Method to dynamically get the datatype definition reflectively.
     * 
     * @param attributeDef
     *            the attribute definition, never null
     * @return the datatype definition, not null
     */
    @NotNull
    public static DatatypeDefinition getDatatypeDefinition(@NotNull AttributeDefinition attributeDef) {
        // Same reflective pattern as getAttributeDefinition, here calling getType. Every failure
        // is wrapped in a SynchronizationException.
        try {
            Method eGetM = attributeDef.getClass().getMethod("getType");
            return (DatatypeDefinition) eGetM.invoke(attributeDef);
        } catch (Exception e) {
            throw new SynchronizationException("Unexpected error loading attribute definition.", e);
        }
    }

}
