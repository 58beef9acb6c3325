/*
 * Stand-in for Eclipse RMF, not served by Maven Central: the base class of all model objects.
 */
package org.eclipse.rmf.serialization;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * An EMF object whose class and features are those of its {@link ModelPackage}. The model interfaces read and
 * write its features by name through {@link #get} and {@link #set}.
 */
public class ModelObject extends DynamicEObjectImpl {

    @SuppressWarnings("unchecked")
    public static <T> T get(EObject object, String feature) {
        return (T) object.eGet(object.eClass().getEStructuralFeature(feature));
    }

    public static void set(EObject object, String feature, Object value) {
        object.eSet(object.eClass().getEStructuralFeature(feature), value);
    }
}
