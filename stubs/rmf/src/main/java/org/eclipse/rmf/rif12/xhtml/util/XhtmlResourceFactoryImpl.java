/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.xhtml.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;
import org.eclipse.emf.ecore.util.BasicExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.eclipse.rmf.serialization.ModelXml;

/**
 * Creates EMF XML resources that read and write XHTML with the RIF and ReqIF XHTML models.
 */
public class XhtmlResourceFactoryImpl extends ResourceFactoryImpl {

    @Override
    public Resource createResource(URI uri) {
        XMLResource resource = new XMLResourceImpl(uri);
        resource.getDefaultLoadOptions().put(XMLResource.OPTION_EXTENDED_META_DATA,
                new BasicExtendedMetaData(ModelXml.xhtmlRegistry()));
        resource.getDefaultSaveOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
        return resource;
    }
}
