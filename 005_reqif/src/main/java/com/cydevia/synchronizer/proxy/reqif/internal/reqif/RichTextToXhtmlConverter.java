/*
 * Supplies the ReqIF 1.0 parts of the shared rich-text-to-XHTML conversion. These are the wrapper
 * bytes around the XHTML fragment and the EMF load that turns the wrapped bytes into an
 * XhtmlContent. They also cover the lookup of object data and the MIME type given to images. One
 * ResourceSet, set up in the constructor, is reused for every load and emptied after each.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.reqif;

import com.cydevia.alm.tracker.internal.model.AttachmentBase;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.proxy.reqif.internal.AttachmentMap;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.AbstractRichTextToXhtmlConverter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.rmf.reqif10.ReqIF10Factory;
import org.eclipse.rmf.reqif10.XhtmlContent;
import org.eclipse.rmf.reqif10.xhtml.XhtmlPackage;
import org.eclipse.rmf.rif12.xhtml.DocumentRoot;
import org.eclipse.rmf.rif12.xhtml.util.XhtmlResourceFactoryImpl;
import org.jetbrains.annotations.NotNull;

/**
 * ReqIF 1.0 XHTML handling: parses converted rich text into a ReqIF XhtmlContent with a div root. Objects reference
 * the files of the archive (files/&lt;id&gt;_&lt;name&gt;), they are not embedded inline.
 */
public class RichTextToXhtmlConverter extends AbstractRichTextToXhtmlConverter<XhtmlContent> {

    private static final String XHTML_NS = "http://www.w3.org/1999/xhtml";
    /**
     * The prefixed div declares the XHTML namespace, so the wrapped fragment parses as XHTML
     * elements under a single div root.
     */
    private static final byte[] BEFORE_XHTML = ("<xhtml:div xmlns:xhtml=\"" + XHTML_NS + "\">").getBytes(StandardCharsets.UTF_8);
    private static final byte[] AFTER_XHTML = "</xhtml:div>".getBytes(StandardCharsets.UTF_8);
    @NotNull
    private final ResourceSet resourceSet = new ResourceSetImpl();

    public RichTextToXhtmlConverter(boolean doorsCompatibilityMode, @NotNull AttachmentMap attachmentMap, @NotNull ILogger logger) {
        super(doorsCompatibilityMode, false, attachmentMap, logger);
        // Registering the xhtml extension and the namespace package lets a resource named
        // attribute.xhtml load into XHTML model objects.
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xhtml", new XhtmlResourceFactoryImpl());
        resourceSet.getPackageRegistry().put(XHTML_NS, XhtmlPackage.eINSTANCE);
    }

    @Override
    protected XhtmlContent createObjectModel(@NotNull InputStream content) {
        Resource resource = resourceSet.createResource(URI.createURI("attribute.xhtml"));
        try {
            // Unknown elements or attributes are recorded rather than treated as errors.
            resource.load(content, Collections.singletonMap(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, Boolean.TRUE));
        } catch (IOException e) {
            // The resource is removed on failure as well as on success, so the shared set never
            // keeps earlier loads.
            resourceSet.getResources().remove(resource);
            throw new SynchronizationException("Failed to load object model for XHTML content: " + e.getMessage(), e);
        }
        XhtmlContent xhtmlContent = ReqIF10Factory.eINSTANCE.createXhtmlContent();
        // The first root is taken as an XHTML DocumentRoot. Setting its div on the new
        // XhtmlContent moves it out of that root, since a contained object has one container.
        xhtmlContent.setDiv(((DocumentRoot) resource.getContents().get(0)).getDiv());
        resourceSet.getResources().remove(resource);
        return xhtmlContent;
    }

    @Override
    @NotNull
    protected byte[] getBeforeXhtml() {
        return BEFORE_XHTML;
    }

    @Override
    @NotNull
    protected byte[] getAfterXhtml() {
        return AFTER_XHTML;
    }

    @Override
    @NotNull
    protected List<String> loadEmbeddedObjects(@NotNull XhtmlContent model) {
        // Delegates to the same static helper SpecObjectWrapper uses, so both read object data the
        // same way.
        return SpecObjectWrapper.embeddedObjectData(model);
    }

    @Override
    protected String setImageType(String attachmentName, Matcher wrappedMatcher) {
        // wrapped OLE thumbnails and, in compatibility mode, images wrapped as RTF are RTF objects
        if (wrappedMatcher.matches() || doorsCompatibilityMode) {
            return "text/rtf";
        }
        // Otherwise the type comes from the extension. An extension with no supported preview
        // type, such as xyz, gives image/xyz.
        String extension = FilenameUtils.getExtension(attachmentName);
        String mimeType = AttachmentBase.SupportedPreviewFormat.getMimeType(extension);
        return mimeType != null ? mimeType : "image/" + extension;
    }
}
