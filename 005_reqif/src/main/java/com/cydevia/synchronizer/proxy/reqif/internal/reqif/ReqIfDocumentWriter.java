/*
 * Turns a ReqIF model into XML in two steps. generateDocument serializes the model through the RMF
 * resource into memory, parses it back as a namespace-aware DOM and grafts the tool extension XML
 * onto it. writeDocument then streams that DOM out as UTF-8. writeTo chains the two; calling them
 * separately lets a caller change the DOM in between.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.reqif;

import com.cydevia.synchronizer.SynchronizationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.rmf.reqif10.ReqIF;
import org.eclipse.rmf.serialization.ReqIFResourceFactoryImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

/**
 * Writes a ReqIF model as a ReqIF 1.0 document. The tool extensions, kept apart from the model while it was loaded,
 * are put back as the last child of REQ-IF.
 */
public class ReqIfDocumentWriter {

    @NotNull
    private final ReqIF reqIf;
    /**
     * Read by generateDocument when present. Null means no tool extensions are added.
     */
    @Nullable
    private final InputStream toolExtensionsData;

    public ReqIfDocumentWriter(@NotNull ReqIF reqIf, @Nullable InputStream toolExtensionsData) {
        this.reqIf = reqIf;
        this.toolExtensionsData = toolExtensionsData;
    }

    /** The namespace-aware DOM of the whole document, root REQ-IF. */
    @NotNull
    public Document generateDocument() {
        try {
            // The URI only names the resource for the factory. Nothing is read from or written to
            // that path, since save goes to a stream.
            XMLResource resource = (XMLResource) new ReqIFResourceFactoryImpl().createResource(URI.createURI("document.reqif"));
            // Adding reqIf to the contents moves it into this resource, and EMF detaches it from
            // any resource that held it.
            resource.getContents().add(reqIf);
            ByteArrayOutputStream model = new ByteArrayOutputStream();
            resource.save(model, null);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document dom = builder.parse(new ByteArrayInputStream(model.toByteArray()));
            if (toolExtensionsData != null) {
                Document toolExtensions = builder.parse(toolExtensionsData);
                // importNode makes a deep copy owned by dom, because a node from the other
                // document cannot be appended directly.
                dom.getDocumentElement().appendChild(dom.importNode(toolExtensions.getDocumentElement(), true));
            }
            return dom;
        } catch (Exception e) {
            // Any failure, whether in serialization, parser setup or parsing, surfaces as one
            // SynchronizationException with the cause attached.
            throw new SynchronizationException("Failed to generate ReqIF document.", e);
        }
    }

    /** Writes the DOM as UTF-8 XML; the stream stays open. */
    public void writeDocument(@NotNull Document dom, @NotNull OutputStream out) {
        try {
            // A transformer with no stylesheet copies the DOM unchanged to the stream.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(dom), new StreamResult(out));
            out.flush();
        } catch (Exception e) {
            throw new SynchronizationException("Failed to write ReqIF document.", e);
        }
    }

    public void writeTo(@NotNull OutputStream out) {
        writeDocument(generateDocument(), out);
    }
}
