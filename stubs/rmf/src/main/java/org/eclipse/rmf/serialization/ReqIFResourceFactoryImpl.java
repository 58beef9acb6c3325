/*
 * Stand-in for Eclipse RMF's ReqIF serialization (org.eclipse.rmf.serialization), not served by Maven Central.
 */
package org.eclipse.rmf.serialization;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;
import org.eclipse.rmf.reqif10.ReqIF10Package;

/**
 * Creates resources that load and save ReqIF 1.0 files (.reqif) without their TOOL-EXTENSIONS.
 */
public class ReqIFResourceFactoryImpl extends XMLResourceFactoryImpl {

    @Override
    public Resource createResource(URI uri) {
        return new ModelResource(uri, ReqIF10Package.eINSTANCE);
    }
}
