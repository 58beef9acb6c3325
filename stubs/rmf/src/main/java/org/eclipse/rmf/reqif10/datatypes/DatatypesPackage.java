/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10.datatypes;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The XHTML datatypes package; it has no classes here, as the XHTML model reads attributes as strings.
 */
public interface DatatypesPackage extends EPackage {

    DatatypesPackage eINSTANCE = new Impl();

    class Impl extends EPackageImpl implements DatatypesPackage {
        Impl() {
            setName("datatypes");
            setNsPrefix("datatypes");
            setNsURI("http://www.w3.org/1999/xhtml/datatypes/");
        }
    }
}
