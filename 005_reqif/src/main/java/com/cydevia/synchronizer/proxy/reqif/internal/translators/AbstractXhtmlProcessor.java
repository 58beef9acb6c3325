/*
 * Turns XHTML content held as EMF objects into HTML strings. Each object element is replaced with
 * an image, a bordered attachment table or a red error span, and the attachments it loads are
 * collected. processXhtml takes each root from the subclass's getXhtmlRoots, saves it to a DOM
 * with loadAsDocument, walks the tree with traverseDom (which sends object elements to
 * handleObject), and serializes the result with toHtmlString. Subclasses supply the roots, the
 * default namespace and the image-type test. processXhtml sets the attribute id and counter used
 * to name inline OLE content, while the thumbnail cache lasts for the life of the instance.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.translators;

import com.cydevia.core.util.Base64;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.Attachment;
import com.cydevia.synchronizer.ole.IOleTransformer;
import com.cydevia.synchronizer.ole.OLEImage;
import com.cydevia.synchronizer.proxy.reqif.internal.ImagesToRtf;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class traverses XHtml content and evaluates embedded objects for ole thumbnails (rtf) or normal attachments.
 * <p>
 * In all cases a reference to the resulting object is added to the surrounding node (replacing the original object node):
 * <ul>
 * <li>For rtf and linked objects, an {@code <img>} showing the ole thumbnail is added inside a {@code <div>}.</li>
 * <li>For images, an {@code <img>} is added.</li>
 * <li>For all other attachments, a table with 'Attachment: [file.name]' is added.</li>
 * </ul>
 * Objects that cannot be loaded are replaced by an error message.
 * </p>
 */
public abstract class AbstractXhtmlProcessor<T>
{
    /**
     * Pairs the serialized HTML with the attachments found; as a non-static inner class, each
     * instance holds a reference to its processor.
     */
    public class Result
    {
        /**
         * Null when the content was null or yielded no roots.
         */
        @Nullable
        private final String convertedXhtml;
        @NotNull
        private final Collection<Attachment> attachments;


        public Result(@Nullable String convertedXhtml, @NotNull Collection<Attachment> attachments)
        {
            this.convertedXhtml = convertedXhtml;
            this.attachments = attachments;
        }


        @Nullable
        public String getConvertedXhtml()
        {
            return convertedXhtml;
        }


        @NotNull
        public Collection<Attachment> getAttachments()
        {
            return attachments;
        }
    }


    @NotNull
    private final IPackageHandler packageHandler;
    @NotNull
    private final ILogger logger;
    private final IOleTransformer oleExtractor;
    @NotNull
    private final Map<String, OLEImage> oleImageMap = new HashMap<String, OLEImage>();
    /**
     * When true, image files in an archive are not loaded; loadAttachment records an empty
     * placeholder named with an added ".rtf" instead.
     */
    private final boolean wrapImages;
    /**
     * Set by processXhtml before traversal and read when naming inline OLE content.
     */
    private String currentAttributeId;
    private int currentEmbeddedAttributeIndex;
    /**
     * Stored without its extension, e.g. "dir/sub/doc.reqif" becomes "dir/sub/doc"; used to
     * resolve data paths against the document's folder.
     */
    private String documentPath;


    public AbstractXhtmlProcessor(@NotNull final IOleTransformer oleExtractor, @NotNull final IPackageHandler packageHandler,
            final boolean wrapImages, @Nullable final String documentPath, @NotNull final ILogger logger)
    {
        this.oleExtractor = oleExtractor;
        this.wrapImages = wrapImages;
        this.packageHandler = packageHandler;
        this.logger = logger;
        this.documentPath = FilenameUtils.removeExtension(documentPath);
    }


    /**
     * Serializes the DOM with the html output method. It then strips the default xmlns declaration
     * written by loadAsDocument, and any newline plus spaces directly after a '>'. Transformer
     * failures are rethrown as SynchronizationException.
     */
    @NotNull
    public String toHtmlString(@NotNull Document doc, boolean removeRoot) throws TransformerFactoryConfigurationError
    {
        StringWriter writer = new StringWriter();
        try
        {
            Transformer tx = TransformerFactory.newInstance().newTransformer();
            tx.setOutputProperty(OutputKeys.METHOD, "html");
            tx.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            tx.transform(new DOMSource(doc), new StreamResult(writer));
        }
        catch (Exception e)
        {
            throw new SynchronizationException(e);
        }

        String stringValue = writer.toString() // Remove namespace declaration
                .replaceAll(" xmlns=\"" + getDefaultNamespace() + "\"", "")
                 // Remove line breaks and indentation following tags
                .replaceAll(">(\r)?\n[ ]*", ">");
        // With removeRoot, a leading <p> or <div> and a trailing </p> or </div> are dropped, e.g.
        // "<p>Hi</p>" becomes "Hi"; the opening and closing tags are matched independently of each
        // other.
        if (removeRoot)
        {
            stringValue = stringValue // Remove surrounding p or div tags
                    .replaceAll("^(<p>|<div>)", "")
                    .replaceAll("(</p>|</div>)$", "");
        }
        stringValue = stringValue.trim();

        return stringValue;
    }


    /**
     * Each root is converted separately and the HTML strings are concatenated; the outer p or div
     * is stripped only when there is exactly one root.
     */
    @NotNull
    public Result processXhtml(@NotNull final String specObjectId, @Nullable final T content, @NotNull final String attributeId)
    {
        // Resets per-attribute state, so inline objects of this attribute are named
        // attributeId-1.ole, attributeId-2.ole and so on.
        currentAttributeId = attributeId;
        currentEmbeddedAttributeIndex = 0;
        // Insertion-ordered set, so attachments keep the order in which they are met in the
        // document.
        final Collection<Attachment> embeddedObjects = new LinkedHashSet<Attachment>();
        String stringValue = null;
        if (content != null)
        {
            final Collection<EObject> roots = getXhtmlRoots(content);
            for (final EObject root : roots)
            {
                final Document doc = loadAsDocument(root);
                traverseDom(specObjectId, doc, doc, embeddedObjects);
                final String htmlString = toHtmlString(doc, roots.size() == 1);
                stringValue = stringValue == null ? htmlString : stringValue + htmlString;
            }
        }
        return new Result(stringValue, embeddedObjects);
    }


    @NotNull
    protected abstract Collection<EObject> getXhtmlRoots(@NotNull T content);


    /**
     * Saves the EMF object tree into a new DOM Document rather than to a stream, leaving out type
     * information and the XML declaration.
     */
    @NotNull
    public Document loadAsDocument(@Nullable EObject xhtmlRootObject)
    {
        Map<Object, Object> options = new HashMap<Object, Object>();
        options.put(XMLResource.OPTION_ROOT_OBJECTS, Collections.singletonList(xhtmlRootObject));
        options.put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
        options.put(XMLResource.OPTION_DECLARE_XML, Boolean.FALSE);
        options.put(XMLResource.OPTION_SAVE_TYPE_INFORMATION, Boolean.FALSE);
        options.put(XMLResource.OPTION_USE_ENCODED_ATTRIBUTE_STYLE, Boolean.TRUE);
        XMLResourceImpl ri = new XMLResourceImpl()
        {
            @Override
            protected XMLHelper createXMLHelper()
            {
                XMLHelper helper = super.createXMLHelper();
                // Maps the empty prefix to the default namespace so elements are written
                // unprefixed; toHtmlString later removes the resulting xmlns attribute.
                helper.getPrefixToNamespaceMap().put("", getDefaultNamespace());
                return helper;
            }
        };
        return ri.save(null, options, null);
    }


    protected abstract String getDefaultNamespace();


    /**
     * Depth-first walk that handles a node's descendants before the node itself, so objects nested
     * inside an object are processed before the outer one is replaced. Every handler replaces the
     * object with exactly one node, so the live NodeList keeps its length and the index stays
     * valid.
     */
    private void traverseDom(@NotNull final String specObjectId, @NotNull final Document doc, @NotNull final Node dom,
            @NotNull final Collection<Attachment> embeddedObjects)
    {
        final NodeList children = dom.getChildNodes();
        for (int index = 0; index < children.getLength(); index++)
        {
            final Node child = children.item(index);
            traverseDom(specObjectId, doc, child, embeddedObjects);
            if (child instanceof Element)
            {
                Element element = (Element)child;
                if ("object".equals(element.getNodeName()))
                {
                    handleObject(specObjectId, element, doc, embeddedObjects);
                }
            }
        }
    }


    /**
     * Inline OLE content (no data, but a name and a classid) is read from the element's text. Any
     * other object is looked up by its data path, but only when the package is an archive. A null
     * attachment leads to an error span; otherwise the type selects image, OLE thumbnail or
     * attachment-table output.
     */
    private void handleObject(@NotNull final String specObjectId, @NotNull final Element element, @NotNull final Document doc,
            @NotNull final Collection<Attachment> embeddedObjects)
    {
        String type = element.getAttribute("type");
        final String data = element.getAttribute("data");
        // Keeps the text after the last '/', e.g. "files/a.png" gives "a.png"; without a slash,
        // lastIndexOf returns -1 and the whole string is kept.
        final String fileName = data.substring(data.lastIndexOf('/') + 1);
        final Attachment attachment;
        final boolean includeAlternativeContent;
        if (data.isEmpty() && !element.getAttribute("name").isEmpty() && !element.getAttribute("classid").isEmpty())
        {
            attachment = loadEmbeddedContent(element);
            includeAlternativeContent = false;
            // Inline content gets its own type, so it never reaches the image or rtf branches and
            // is shown as an attachment table without alternative content.
            type = "application/ole";
        }
        else
        {
            attachment = packageHandler.isArchive() ? loadAttachment(specObjectId, data, fileName, embeddedObjects) : null;
            includeAlternativeContent = true;
        }
        if (attachment == null)
        {
            addError(element, data, doc);
        }
        else
        {
            embeddedObjects.add(attachment);
            if (type != null && isImage(type))
            {
                addNormalImage(element, doc, attachment.getFileName(), loadDimension(element, "width"), loadDimension(element, "height"));
            }
            else if ("text/rtf".equals(type) || "linked".equals(type))
            {
                final OLEImage oleImage = loadOleImage(data, attachment);
                // When no thumbnail is found, only an error is logged and the object element stays
                // in the DOM.
                if (oleImage == null)
                {
                    logger.error("No thumbnail found in rtf file " + attachment.getFileName());
                }
                else
                {
                    oleImageMap.put(data, oleImage);
                    addOleImage(oleImage, element, doc, embeddedObjects);
                }
            }
            else
            {
                addAttachment(element, doc, attachment.getFileName(), includeAlternativeContent);
            }
        }
    }


    protected abstract boolean isImage(@NotNull final String type);


    /**
     * Concatenates the element's text children, logging and skipping any other node. The ASCII
     * bytes of that text are wrapped in the Base64 stream as an attachment named from the current
     * attribute id and counter, and the counter is then advanced.
     */
    private Attachment loadEmbeddedContent(Element element)
    {
        StringBuilder content = new StringBuilder();
        NodeList childNodes = element.getChildNodes();
        for (int index = 0; index < childNodes.getLength(); index++)
        {
            Node childNode = childNodes.item(index);
            if (childNode instanceof Text)
            {
                content.append(childNode.getTextContent());
            }
            else
            {
                logger.warn("Unexpected content in object element: " + childNode);
            }
        }
        try
        {
            return new Attachment(getEmbeddedAttachmentName(currentAttributeId, currentEmbeddedAttributeIndex++),
                    new Base64.InputStream(new ByteArrayInputStream(content.toString().getBytes("ASCII"))));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("Unexpected error: " + e, e);
        }
    }


    @Nullable
    private OLEImage loadOleImage(@NotNull final String data, @NotNull final Attachment attachment)
    {
        // Inline content has empty data and is never looked up in the cache; otherwise a cached
        // thumbnail skips extraction.
        OLEImage oleImage = data.isEmpty() ? null : oleImageMap.get(data);
        if (oleImage == null)
        {
            oleImage = oleExtractor.findOleThumbnail(attachment.getContent(), attachment.getFileName());
        }
        return oleImage;
    }


    /**
     * Replaces the object with a div holding an img of the thumbnail, and records the thumbnail
     * image as an extra attachment under the same name the img refers to.
     */
    private void addOleImage(@NotNull final OLEImage oleImage, @NotNull final Element element, @NotNull final Document doc,
            @NotNull final Collection<Attachment> embeddedObjects)
    {
        final Element container = doc.createElement("div");

        final Node parent = element.getParentNode();
        parent.replaceChild(container, element);

        embeddedObjects.add(new Attachment(oleImage.getName(), oleImage.getImageData()));

        container.appendChild(createImage(doc, oleImage.getName(), oleImage.getWidth(), oleImage.getHeight()));
    }


    /**
     * Builds a one-column table whose header reads "Attachment: " plus the file name. When
     * requested, a second row holds the object's former children. The table then takes the
     * object's place.
     */
    private void addAttachment(@NotNull final Element element, @NotNull final Document doc, @NotNull final String fileName,
            final boolean includeAlternativeContent)
    {
        final Element table = doc.createElement("table");
        table.setAttribute("class", "cydevia-Document-table");
        table.setAttribute("id", "cydevia_wiki macro name=table");
        table.setAttribute("style", "margin: auto;empty-cells: show;border-collapse: collapse;width: 80%;border: 1px solid #CCCCCC;");

        final Node tbody = table.appendChild(doc.createElement("tbody"));
        final Element attachmentCell = (Element)tbody.appendChild(doc.createElement("tr")).appendChild(doc.createElement("th"));
        attachmentCell.setTextContent("Attachment: " + fileName);
        attachmentCell.setAttribute("style",
                "height: 12px;font-size: 12px !important;text-align: left;vertical-align: top;font-weight: bold;background-color: #F0F0F0 !important;border: 1px solid #CCCCCC;padding: 5px;");

        if (includeAlternativeContent)
        {
            addAlternativeContent(element, doc, tbody);
        }

        try
        {
            final Node parent = element.getParentNode();
            parent.replaceChild(table, element);
        }
        catch (final Exception e)
        {
            throw new SynchronizationException("Failed to generate HTML from XHTML.");
        }
    }


    private void addAlternativeContent(@NotNull final Element element, @NotNull final Document doc, @NotNull final Node tbody)
    {
        final NodeList alternativeContent = element.getChildNodes();
        if (alternativeContent.getLength() > 0)
        {
            final Element alternativeContentCell = (Element)tbody.appendChild(doc.createElement("tr")).appendChild(doc.createElement("td"));
            alternativeContentCell.setAttribute("style",
                    "height: 12px;font-size: 12px !important;text-align: left;vertical-align: top;line-height: 18px;border: 1px solid #CCCCCC;padding: 5px;");
            // appendChild moves the first child out of the object, so the loop ends once every
            // child has been moved.
            while (element.hasChildNodes())
            {
                alternativeContentCell.appendChild(element.getFirstChild());
            }
        }
    }


    private void addNormalImage(Element element, Document doc, String fileName, int width, int height)
    {
        Element image = createImage(doc, fileName, width, height);

        Node parent = element.getParentNode();
        parent.replaceChild(image, element);
    }


    /**
     * Replaces the object with a red span naming its data value.
     */
    private void addError(Element element, String data, Document doc)
    {
        Element error = doc.createElement("span");
        error.setAttribute("style", "color:red");
        error.setTextContent("Missing embedded object: " + data);
        element.getParentNode().replaceChild(error, element);
    }


    /**
     * Strips a leading specObjectId plus "_" from the file name, e.g. "SO1_pic.png" becomes
     * "pic.png" for "SO1", then reads the data path from the package. A missing entry is logged
     * and yields null. In the wrapImages image branch, only the empty ".rtf" placeholder is
     * recorded and null is returned.
     */
    private Attachment loadAttachment(@NotNull final String specObjectId, @NotNull String data, @NotNull String fileName,
            @NotNull final Collection<Attachment> embeddedObjects)
    {
        Attachment attachment = null;
        final String prefix = specObjectId + "_";
        fileName = fileName.startsWith(prefix) ? fileName.substring(prefix.length()) : fileName;
        if (wrapImages && ImagesToRtf.isImage(fileName))
        {
            embeddedObjects.add(new Attachment(fileName + ".rtf", new ByteArrayInputStream(new byte[0])));
        }
        else
        {
            try
            {
                // Paths not already starting with the document path are resolved against the
                // document's folder.
                if (documentPath != null && !data.startsWith(documentPath))
                {
                    data = mergeDocumentPathWithData(data);
                }
                final InputStream content = packageHandler.getContent(data);
                if (content == null)
                {
                    logger.error("Embedded object " + data + " not found in reqif archive.");
                }
                else
                {
                    attachment = new Attachment(fileName, content);
                    embeddedObjects.add(attachment);
                }
            }
            catch (IOException e)
            {
                throw new SynchronizationException("Failed to load content of embedded object " + data + ".", e);
            }
        }
        return attachment;
    }


    // Resolves data relative to the parent folder of the document path.
    private String mergeDocumentPathWithData(@NotNull String data)
    {
        String slash = "/";
        String[] documentPathParts = documentPath.split(slash);
        StringBuffer buff = new StringBuffer();
        // For example, documentPath "dir/sub/doc" gives "dir/sub/" plus data; a path without a
        // slash has one part, so data is returned unchanged.
        if (documentPathParts.length > 1)
        {
            for (int i = 0; i < documentPathParts.length - 1; i++)
            {
                buff.append(documentPathParts[i]);
                buff.append(slash);
            }
        }
        buff.append(data);
        return buff.toString();
    }


    /**
     * Reads a pixel size attribute; an empty or absent value gives 0, which createImage treats as
     * unset. A non-integer value such as "50%" makes Integer.valueOf throw NumberFormatException.
     */
    private int loadDimension(@NotNull Element element, @Nullable String attr)
    {
        final String stringValue = element.getAttribute(attr);
        final int dimension;
        if (stringValue != null && !stringValue.isEmpty())
        {
            dimension = Integer.valueOf(stringValue).intValue();
        }
        else
        {
            dimension = 0;
        }
        return dimension;
    }


    /**
     * Points src at "attachment:" plus the file name, and adds a style only for non-zero sizes:
     * width 100 and height 0 give "width:100px;", and both zero give no style.
     */
    @NotNull
    private Element createImage(@NotNull final Document doc, @Nullable final String fileName, final int width, final int height)
    {
        final Element image = doc.createElement("img");
        image.setAttribute("src", "attachment:" + fileName);
        String style = "";
        if (width != 0)
        {
            style += "width:" + width + "px;";
        }
        if (height != 0)
        {
            style += "height:" + height + "px";
        }
        if (!style.isEmpty())
        {
            image.setAttribute("style", style);
        }
        return image;
    }


    /**
     * Numbers from one: attribute "A" with index 0 gives "A-1.ole".
     */
    @NotNull
    public static String getEmbeddedAttachmentName(@NotNull final String attributeId, int index)
    {
        return attributeId + "-" + (index + 1) + ".ole";
    }
}
