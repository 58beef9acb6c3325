/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.xhtml;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.rmf.serialization.ModelFactory;
import org.eclipse.rmf.serialization.ModelPackage;

/**
 * The XHTML model of RIF 1.2 and RIF 1.1a (namespace http://automotive-his.de/200706/rif-xhtml): a document
 * root with the elements div and object and their types; any other element is read as EMF's AnyType.
 */
public interface XhtmlPackage extends EPackage {

    XhtmlPackage eINSTANCE = new Impl();

    default EReference getDocumentRoot_Div() {
        return (EReference) ((EClass) getEClassifier("DocumentRoot")).getEStructuralFeature("div");
    }

    class Impl extends ModelPackage implements XhtmlPackage {
        Impl() {
            super("http://automotive-his.de/200706/rif-xhtml", "xhtml", new ModelFactory(null),
                    "org.eclipse.rmf.rif12.xhtml", "http://automotive-his.de/200706/rif-xhtml");
            defineXhtml();
        }
    }
}
