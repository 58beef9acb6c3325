/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.resource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.rmf.rif12.ExchangeFile.ExchangeFilePackage;
import org.eclipse.rmf.serialization.ModelResource;

/**
 * Loads and saves RIF 1.2 files.
 */
public class Rif12ResourceImpl extends ModelResource {

    public Rif12ResourceImpl(URI uri) {
        super(uri, ExchangeFilePackage.eINSTANCE);
    }
}
