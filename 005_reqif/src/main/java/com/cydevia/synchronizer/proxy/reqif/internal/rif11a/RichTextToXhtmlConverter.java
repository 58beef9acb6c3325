/*
 * Handles the RIF 1.1a XHTML form of rich-text attributes. It supplies the bytes placed before and
 * after raw content, which form a div in the RIF XHTML namespace. createObjectModel parses a
 * stream through an EMF resource set set up for that namespace and moves the parsed div into an
 * XhtmlContentAny. The other overrides read text out of object elements in existing content, label
 * images as linked or embedded, and strip id attributes from a DOM tree.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif11a;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.proxy.reqif.internal.AttachmentMap;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.AbstractRichTextToXhtmlConverter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.rmf.rif11.resource.XhtmlContentAny;
import org.eclipse.rmf.rif11.resource.XhtmlContentAnyImpl;
import org.eclipse.rmf.rif12.xhtml.DocumentRoot;
import org.eclipse.rmf.rif12.xhtml.ObjectType;
import org.eclipse.rmf.rif12.xhtml.XhtmlPackage;
import org.eclipse.rmf.rif12.xhtml.util.XhtmlResourceFactoryImpl;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RichTextToXhtmlConverter extends AbstractRichTextToXhtmlConverter<XhtmlContentAny> {
    private static final byte[] AFTER_XHTML;
    private static final byte[] BEFORE_XHTML;

    static {
        // getBytes with a charset name throws a checked UnsupportedEncodingException, so a static
        // block has to catch it. UTF-8 is always available on the Java platform, so the rethrow is
        // not expected to run.
        try {
            String beforeString = "<xhtml:div xmlns:xhtml=\"http://automotive-his.de/200706/rif-xhtml\">";
            BEFORE_XHTML = beforeString.getBytes("UTF-8");
            AFTER_XHTML = "</xhtml:div>".getBytes("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException("Unexpected error initializing synchronizer.", e);
        }
    }

    /**
     * One resource set per converter is reused for every parse. Each temporary resource is removed
     * again after loading, so the set does not keep growing.
     */
    @NotNull private final ResourceSet resourceSet = new ResourceSetImpl();

    public RichTextToXhtmlConverter(boolean doorsCompatibilityMode, boolean embedImages,
            @NotNull AttachmentMap attachmentMap, @NotNull ILogger logger) {
        super(doorsCompatibilityMode, embedImages, attachmentMap, logger);
        // Mapping the "xhtml" extension makes createResource pick XhtmlResourceFactoryImpl.
        // Registering the namespace URI lets elements in that namespace resolve to the XHTML model
        // classes.
        this.resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xhtml", new XhtmlResourceFactoryImpl());
        this.resourceSet.getPackageRegistry().put("http://automotive-his.de/200706/rif-xhtml", XhtmlPackage.eINSTANCE);
    }

    @Override
    protected XhtmlContentAny createObjectModel(@NotNull InputStream xhtmlContent)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The URI only chooses the factory through its extension; the content itself comes from
        // the stream.
        Resource tempResource = resourceSet.createResource(URI.createURI("attribute.xhtml"));
        try {
            final Map<Object, Object> loadOptions = new HashMap<>();
            // Unknown elements or attributes are recorded on the model instead of making the load
            // fail.
            loadOptions.put(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, Boolean.TRUE);
            loadOptions.put(XMLResource.OPTION_ENCODING, "UTF-8");
            tempResource.load(xhtmlContent, loadOptions);
        } catch (IOException e) {
            throw new SynchronizationException("Failed to load object mode for XHTML content: " + e.getMessage(), e);
        } finally {
            // This runs on success and on failure. The removed resource keeps its loaded contents,
            // so they can still be read afterwards.
            resourceSet.getResources().remove(tempResource);
        }
        // Assumes the parse produced a DocumentRoot as its first root object; the wrapped content
        // yields exactly one div under it.
        DocumentRoot documentRoot = (DocumentRoot) tempResource.getContents().get(0);

        final XhtmlContentAny content = new XhtmlContentAnyImpl();
        // Stores the div under the document root's div feature in the mixed feature map, which is
        // the form XhtmlContentAny expects.
        content.getMixed().add(XhtmlPackage.eINSTANCE.getDocumentRoot_Div(), documentRoot.getDiv());
        return content;
    }

    @NotNull
    @Override
    protected byte[] getBeforeXhtml() {
        return BEFORE_XHTML;
    }

    @NotNull
    @Override
    protected byte[] getAfterXhtml() {
        return AFTER_XHTML;
    }

    @Override
    @NotNull protected List<String> loadEmbeddedObjects(@NotNull XhtmlContentAny oldContent) {
        List<String> result = new ArrayList<>();
        // Produces one string per object element found, in the order collectObjects returns them.
        Collection<ObjectType> collectObjects = SpecObjectWrapper.collectObjects(oldContent);
        for (ObjectType objectType : collectObjects) {
            StringBuilder data = new StringBuilder();
            // Text entries are joined in order, so mixed text "ab" followed by "cd" gives "abcd".
            // Non-text entries are logged and skipped.
            for (@SuppressWarnings("rawtypes")
            Iterator iterator = objectType.getMixed().iterator(); iterator.hasNext();) {
                @SuppressWarnings("rawtypes")
                FeatureMap.Entry entry = (FeatureMap.Entry) iterator.next();
                Object entryValue = entry.getValue();
                if (entryValue instanceof String) {
                    data.append(entryValue);
                } else {
                    logger.warn("Unexpected embedded data ignored: " + entryValue.getClass());
                }
            }
            result.add(data.toString());
        }
        return result;
    }

    @Override
    protected String setImageType(String attachmentName, Matcher m) {
        String imageType;
        // matches() tests the whole input the matcher was built on. attachmentName plays no part
        // in the choice.
        if (m.matches()) {
            // image from attachment
            imageType = "linked";
        } else {
            // embedded image
            imageType = "CF_BITMAP";
        }
        return imageType;
    }

    @Override
    public void cleanupDocument(@NotNull Document dom) {
        cleanupNodes(dom.getChildNodes());
    }

    private void cleanupNodes(@NotNull NodeList nodeList) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            // Only elements carry attributes. removeAttribute has no effect when there is no id.
            if (nodeList.item(i) instanceof Element) {
                Element element = (Element) nodeList.item(i);
                element.removeAttribute("id");
            }
            // Recursion depth follows tree depth, and leaf nodes return empty child lists, which
            // stop the descent.
            NodeList childNodes = nodeList.item(i).getChildNodes();
            if (childNodes != null) {
                cleanupNodes(childNodes);
            }
        }
    }
}
