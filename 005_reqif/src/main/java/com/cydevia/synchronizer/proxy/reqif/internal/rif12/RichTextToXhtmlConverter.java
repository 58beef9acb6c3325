/*
 * Parses rich text into the RIF 1.2 XHTML object model and reads embedded objects back out of it.
 * Content is framed by a div in the RIF XHTML namespace, supplied as byte arrays through
 * getBeforeXhtml and getAfterXhtml. createObjectModel parses that stream with a private
 * ResourceSet that is set up for the namespace and the ".xhtml" extension. It then places the
 * parsed div into a new XhtmlContentAny. loadEmbeddedObjects joins the text inside each embedded
 * object element, and setImageType picks the MIME type written for an attachment.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif12;

import com.cydevia.alm.tracker.internal.model.AttachmentBase;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.proxy.reqif.internal.AttachmentMap;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.AbstractRichTextToXhtmlConverter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.rmf.rif12.resource.extensions.XhtmlContentAny;
import org.eclipse.rmf.rif12.resource.extensions.XhtmlContentAnyImpl;
import org.eclipse.rmf.rif12.xhtml.DocumentRoot;
import org.eclipse.rmf.rif12.xhtml.ObjectType;
import org.eclipse.rmf.rif12.xhtml.XhtmlPackage;
import org.eclipse.rmf.rif12.xhtml.util.XhtmlResourceFactoryImpl;
import org.jetbrains.annotations.NotNull;

public class RichTextToXhtmlConverter extends AbstractRichTextToXhtmlConverter<XhtmlContentAny> {
    private static final byte[] AFTER_XHTML;
    private static final byte[] BEFORE_XHTML;
    @NotNull
    private final ResourceSet resourceSet;

    static {
        // getBytes with a charset name throws a checked exception, though UTF-8 is always present
        // in Java, so the catch only turns it into an unchecked error.
        try {
            // This namespace must equal the one registered at construction, or the parser cannot
            // map the elements onto XhtmlPackage.
            BEFORE_XHTML = "<xhtml:div xmlns:xhtml=\"http://automotive-his.de/200706/rif-xhtml\">".getBytes("UTF-8");
            AFTER_XHTML = "</xhtml:div>".getBytes("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException("Unexpected error initializing synchronizer.", e);
        }
    }

    public RichTextToXhtmlConverter(boolean doorsCompatibilityMode, boolean embedImages, @NotNull AttachmentMap attachmentMap, @NotNull ILogger logger) {
        super(doorsCompatibilityMode, embedImages, attachmentMap, logger);
        resourceSet =  new ResourceSetImpl();
        // The "xhtml" mapping is what makes the URI "attribute.xhtml" in createObjectModel get an
        // XHTML resource.
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xhtml", new XhtmlResourceFactoryImpl());
        resourceSet.getPackageRegistry().put("http://automotive-his.de/200706/rif-xhtml", XhtmlPackage.eINSTANCE);
    }

    @Override
    protected XhtmlContentAny createObjectModel(@NotNull InputStream xhtmlContent) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Every call uses the same URI. Removing the resource in the finally block keeps the set
        // from filling with duplicates.
        Resource resource = resourceSet.createResource(URI.createURI("attribute.xhtml"));
        try {
            // EMF's record-unknown-feature option keeps elements and attributes outside the XHTML
            // model instead of failing the load.
            resource.load(xhtmlContent, Collections.singletonMap("RECORD_UNKNOWN_FEATURE", Boolean.TRUE));
        } catch (IOException e) {
            throw new SynchronizationException("Failed to load object mode for XHTML content: " + e.getMessage(), e);
        } finally {
            resourceSet.getResources().remove(resource);
        }
        // The contents stay readable after the resource leaves the set. The parsed root is
        // expected to be a DocumentRoot holding the div.
        DocumentRoot documentRoot = (DocumentRoot)resource.getContents().get(0);
        XhtmlContentAny xhtmlContentAny = new XhtmlContentAnyImpl();
        // The div goes in as one mixed-content entry under the DocumentRoot div feature.
        xhtmlContentAny.getMixed().add(XhtmlPackage.eINSTANCE.getDocumentRoot_Div(), documentRoot.getDiv());
        return xhtmlContentAny;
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

    @NotNull
    @Override
    protected List<String> loadEmbeddedObjects(@NotNull XhtmlContentAny oldContent) {
        // One string per embedded object, in the order collectObjects returns them.
        List<String> result = new ArrayList<>();
        Collection<ObjectType> embeddedObjectType = SpecObjectWrapper.collectObjects(oldContent);
        for (ObjectType objectType : embeddedObjectType) {
            StringBuilder data = new StringBuilder();
            // Only text entries are kept. For example, text "ab" then "cd" gives "abcd", while
            // nested elements are logged and dropped.
            for (FeatureMap.Entry entry : objectType.getMixed()) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    data.append(value);
                } else {
                    logger.warn("Unexpected embedded data ignored: " + value.getClass());
                }
            }
            result.add(data.toString());
        }
        return result;
    }

    @Override
    protected String setImageType(String attachmentName, Matcher wrappedMatcher) {
        // A wrapped attachment is always RTF, and so is any image in compatibility mode, where
        // fixImage points the object at its RTF wrapper. Otherwise the extension is looked up among
        // preview formats. If no MIME type is found, it falls back to the extension, e.g.
        // "photo.xyz" gives "image/xyz".
        if (wrappedMatcher.matches()) {
            return "text/rtf";
        }
        if (doorsCompatibilityMode) {
            return "text/rtf";
        } else {
            String extension = FilenameUtils.getExtension(attachmentName);
            // getExtension returns null only for a null name. A name with no dot gives "".
            if (extension != null) {
                String mimeType = AttachmentBase.SupportedPreviewFormat.getMimeType(extension);
                if (mimeType != null) {
                    return mimeType;
                }
            }
            return "image/" + extension;
        }
    }
}
