/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.resource;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.rmf.rif11.ExchangeFile.ExchangeFilePackage;
import org.eclipse.rmf.serialization.ModelObject;

public class XhtmlContentAnyImpl extends ModelObject implements XhtmlContentAny {

    public XhtmlContentAnyImpl() {
        eSetClass((EClass) ExchangeFilePackage.eINSTANCE.getEClassifier("XhtmlContentAny"));
    }
}
