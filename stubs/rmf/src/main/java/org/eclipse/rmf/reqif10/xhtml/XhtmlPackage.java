/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10.xhtml;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.rmf.serialization.ModelFactory;
import org.eclipse.rmf.serialization.ModelPackage;

/**
 * The XHTML model of ReqIF (namespace http://www.w3.org/1999/xhtml). It has the classes of the RIF XHTML model
 * (org.eclipse.rmf.rif12.xhtml), whose interfaces its objects implement.
 */
public interface XhtmlPackage extends EPackage {

    XhtmlPackage eINSTANCE = new Impl();

    class Impl extends ModelPackage implements XhtmlPackage {
        Impl() {
            super("http://www.w3.org/1999/xhtml", "xhtml", new ModelFactory(null), "org.eclipse.rmf.rif12.xhtml",
                    "http://www.w3.org/1999/xhtml");
            defineXhtml();
        }
    }
}
