/*
 * Stand-in for Eclipse RMF, not served by Maven Central: the resource of ReqIF 1.0, RIF 1.2 and RIF 1.1a files.
 */
package org.eclipse.rmf.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.eclipse.emf.ecore.xml.type.XMLTypeDocumentRoot;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;

/**
 * Loads and saves one document of a {@link ModelPackage}. The prefixes in {@link #getDocumentRoot()} are
 * declared on the saved root element and used for foreign content; loading records the file's prefixes there.
 */
public class ModelResource extends XMLResourceImpl {

    private final ModelPackage model;
    private XMLTypeDocumentRoot documentRoot;

    public ModelResource(URI uri, EPackage model) {
        super(uri);
        this.model = (ModelPackage) model;
    }

    public XMLTypeDocumentRoot getDocumentRoot() {
        if (documentRoot == null) {
            documentRoot = XMLTypeFactory.eINSTANCE.createXMLTypeDocumentRoot();
        }
        return documentRoot;
    }

    @Override
    public void doLoad(InputStream inputStream, Map<?, ?> options) throws IOException {
        getContents().add(ModelXml.read(inputStream, model, getDocumentRoot().getXMLNSPrefixMap().map()));
    }

    @Override
    public void doSave(OutputStream outputStream, Map<?, ?> options) throws IOException {
        Object encoding = options == null ? null : options.get(XMLResource.OPTION_ENCODING);
        ModelXml.write(getContents().get(0), outputStream, model, getDocumentRoot().getXMLNSPrefixMap().map(),
                encoding == null ? "UTF-8" : (String) encoding);
    }
}
