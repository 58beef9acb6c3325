/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.resource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;

public class Rif12ResourceFactoryImpl extends XMLResourceFactoryImpl {

    @Override
    public Resource createResource(URI uri) {
        return new Rif12ResourceImpl(uri);
    }
}
