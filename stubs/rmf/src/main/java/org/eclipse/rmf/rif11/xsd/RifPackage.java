/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.xsd;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The package of the RIF schema's document root; it has no classes here, as the files are read by the model's
 * own resource.
 */
public interface RifPackage extends EPackage {

    RifPackage eINSTANCE = new Impl();

    class Impl extends EPackageImpl implements RifPackage {
        Impl() {
            setName("rif");
            setNsPrefix("rif");
            setNsURI("http://automotive-his.de/200706/rif");
        }
    }
}
