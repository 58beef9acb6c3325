/*
 * Stand-in for Eclipse RMF, not served by Maven Central: the factory of every model package.
 */
package org.eclipse.rmf.serialization;

import java.util.function.Supplier;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the model objects of a {@link ModelPackage}; identifiable objects get a new identifier. The package is
 * looked up lazily, so a factory interface's instance can exist before its package.
 */
public class ModelFactory extends EFactoryImpl {

    private final Supplier<? extends EPackage> ePackage;

    public ModelFactory(Supplier<? extends EPackage> ePackage) {
        this.ePackage = ePackage;
    }

    /** Creates an object of the named class of the factory's package. */
    @SuppressWarnings("unchecked")
    public static <T> T make(EFactory factory, String eClass) {
        EPackage model = ((ModelFactory) factory).ePackage.get();
        return (T) model.getEFactoryInstance().create((EClass) model.getEClassifier(eClass));
    }

    @Override
    public EObject create(EClass eClass) {
        return ((ModelPackage) eClass.getEPackage()).newObject(eClass);
    }
}
