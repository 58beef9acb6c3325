/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.resource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;

public class Rif11ResourceFactoryImpl extends XMLResourceFactoryImpl {

    @Override
    public Resource createResource(URI uri) {
        return new Rif11ResourceImpl(uri);
    }
}
