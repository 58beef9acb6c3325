/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.resource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.rmf.rif11.ExchangeFile.ExchangeFilePackage;
import org.eclipse.rmf.serialization.ModelResource;

/**
 * Loads and saves RIF 1.1a files.
 */
public class Rif11ResourceImpl extends ModelResource {

    public Rif11ResourceImpl(URI uri) {
        super(uri, ExchangeFilePackage.eINSTANCE);
    }
}
