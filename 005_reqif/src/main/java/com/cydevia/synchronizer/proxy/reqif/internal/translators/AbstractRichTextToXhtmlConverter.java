/*
 * Turns an HTML rich-text string into an XHTML fragment and hands it, wrapped in subclass-supplied
 * bytes, to a subclass that builds a model of type T. convert runs a fixed pipeline. It strips
 * font tags, parses with JTidy into a DOM, optionally rewrites styled spans, turns img elements
 * and attachment tables into object elements, and calls the cleanupDocument hook. It then streams
 * only the body content, with an xhtml: prefix, through BodyContentHandler. Image and attachment
 * references are resolved through the shared AttachmentMap. Subclasses decide the object type, the
 * wrapper bytes and how the model is built.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.translators;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.proxy.reqif.internal.AttachmentMap;
import com.cydevia.synchronizer.spi.translators.RichTextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;
import org.w3c.tidy.TidyMessage;
import org.w3c.tidy.TidyMessageListener;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractRichTextToXhtmlConverter<T> {
    /**
     * Relative to an attachment tbody, these select the element children of the second row's
     * cells, which become the object's fallback content.
     */
    private static final String ATTACHMENT_ALT_XPATH = "tr[2]/td/*";
    /**
     * The text of the single header cell in the first row, which must start with "Attachment:" for
     * the table to be converted.
     */
    private static final String ATTACHMENT_TITLE_XPATH = "tr[1]/th/text()";
    /**
     * Matches tbody elements with one or two rows and exactly one th across all of them, the shape
     * of an attachment table.
     */
    private static final String ATTACHMENT_TABLE_XPATH = "//table[(count(tbody/tr) = 1 or count(tbody/tr) = 2) and count(tbody/tr/th) = 1]/tbody";
    
    /**
     * Receives the serialized DOM as SAX events and writes, as UTF-8, only what lies inside body;
     * the body tag itself and everything outside it are dropped.
     */
    private final class BodyContentHandler extends DefaultHandler {
        @NotNull
        private final Writer writer;
        /**
         * Set on the body start tag and cleared on its end tag; every write is gated on it.
         */
        private boolean inBody = false;

        private BodyContentHandler(@NotNull OutputStream out) throws UnsupportedEncodingException {
            writer = new OutputStreamWriter(out, "UTF-8");
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (inBody) {
                String attributesString = serializeAttributes(atts);
                try {
                    // Each element is written as a separate start and end tag, so empty elements
                    // never become self-closing tags.
                    writer.append("<" + prefixedName(localName) + attributesString + ">");
                } catch (IOException e) {
                    // The SAX callback may only throw SAXException, so write failures are rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            } else if ("body".equals(localName)) {
                inBody = true;
            }

        }

        /**
         * Drops every id attribute and XML-escapes values; returns "" when nothing remains, e.g.
         * id="x" style="a<b" gives ` style="a&lt;b"`.
         */
        private String serializeAttributes(Attributes atts) {
            String attributes = "";
            if (atts.getLength() > 0) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < atts.getLength(); i++) {
                    if (!"id".equals(atts.getLocalName(i))) {
                        builder.append(" " + atts.getLocalName(i) + "=\"" + StringEscapeUtils.escapeXml(atts.getValue(i)) + "\"");
                    }
                }
                attributes = builder.toString();
            }
            return attributes;
        }

        private String prefixedName(String localName) {
            return "xhtml:" + localName;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Cleared before the check below, so the closing body tag is not written.
            if ("body".equals(localName)) {
                inBody = false;
            }
            if (inBody) {
                try {
                    writer.append("</" + prefixedName(localName) + ">");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (!inBody) {
                return;
            }
            try {
                // Only the slice start..start+length belongs to this event; the rest of the array
                // may hold other data.
                String characters = String.valueOf(Arrays.copyOfRange(ch, start, start + length));
                writer.append(StringEscapeUtils.escapeXml(characters));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        
        @Override
        public void endDocument() throws SAXException {
            // The OutputStreamWriter buffers, so without this flush the body text could land after
            // the suffix bytes written directly to the stream.
            try {
                writer.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @NotNull
    private final XPath xpath = XPathFactory.newInstance().newXPath();
    /**
     * Element name used both for replaced images and for converted attachment tables.
     */
    protected static final String OBJECT = "object";
    
    private static final String UTF_8 = "UTF-8";
    /**
     * Matches thumbnail names; "spec.ole-3.png" gives group 1 "spec" and group 2 "ole", which
     * fixImage rebuilds as "spec.ole".
     */
    private static final Pattern WRAPPED_PATTERN = Pattern.compile("(.*)\\.(ole|rtf)(-[0-9]+)?\\.png");
    @NotNull
    protected final ILogger logger;
    /**
     * When set, spans are rewritten as formatting elements and plain image attachments are
     * referenced with an extra .rtf extension.
     */
    protected final boolean doorsCompatibilityMode;
    /**
     * Chooses whether an object's data attribute holds the bare attachment name or the path from
     * the attachment map.
     */
    private final boolean embedImages;
    @NotNull
    protected final AttachmentMap attachmentMap;

    public AbstractRichTextToXhtmlConverter(boolean doorsCompatibilityMode, boolean embedImages, @NotNull AttachmentMap attachmentMap,
            @NotNull ILogger logger) {
        this.attachmentMap = attachmentMap;
        this.logger = logger;
        this.doorsCompatibilityMode = doorsCompatibilityMode;
        this.embedImages = embedImages;
    }

    public T convert(@NotNull String html) throws Exception {
        String cleanedHtml = html.replaceAll("<font[^>]*>", "").replaceAll("</font>", "").replaceAll("\u00A0", "");

        Document dom = parse(cleanedHtml);
        if (doorsCompatibilityMode) {
            formatForDoors(dom, dom.getDocumentElement());
        }
        // Images are converted before tables, so an img inside an attachment table's second row is
        // already an object when it is moved in as fallback content.
        fixImages(dom);
        postprocessTables(dom);

        // Runs after every built-in rewrite and just before serialization, so overrides see the
        // final DOM.
        cleanupDocument(dom);
        
        return createObjectModel(createXhtmlContent(dom));
    }

    /**
     * Allows to add additional modifications to DOM before it is converted to XHTML.
     * 
     * @param dom DOM that is created after HTML contents is parsed.
     */
    public void cleanupDocument(@NotNull Document dom) {
    }

    /**
     * Recursively replaces styled spans by equivalent formatting elements.
     */
    private void formatForDoors(@NotNull Document dom, @NotNull Element element) {
        // Children are handled before the element itself, so inner spans are replaced before the
        // span that contains them.
        NodeList childNodes = element.getChildNodes();
        for (int index = 0; index < childNodes.getLength(); index++) {
            Node childNode = childNodes.item(index);
            if (childNode instanceof Element) {
                Element childElement = (Element) childNode;
                formatForDoors(dom, childElement);
            }
        }

        replaceSpan(dom, element);
    }

    private void replaceSpan(@NotNull Document dom, @NotNull Element element) {
        if ("span".equals(element.getTagName())) {
            List<Element> formatElements = loadFormatElements(dom, element);
            if (!formatElements.isEmpty()) {
                // Nests each formatting element in the previous one; bold plus italic becomes
                // strong containing i.
                for (int index = 0; index < formatElements.size() - 1; index++) {
                    formatElements.get(index).appendChild(formatElements.get(index + 1));
                }
                // The span's children go into the innermost element, and the outermost one then
                // takes the span's place.
                moveContent(element, formatElements.get(formatElements.size() - 1), null);
                replaceChild(element.getParentNode(), formatElements.get(0), element);
            } else {
                // A span with no recognized style is unwrapped: its children are moved in order
                // before it, then the span is removed.
                moveContent(element, (Element) element.getParentNode(), element);
                element.getParentNode().removeChild(element);
            }
        }
    }

    private List<Element> loadFormatElements(@NotNull Document dom, @NotNull Element span) {
        List<Element> formatElements = new ArrayList<Element>();
        String style = span.getAttribute("style");
        // The match is on the exact substring with its space and semicolon, so "font-weight:bold"
        // or a final declaration without ';' is not recognized.
        if (style.contains("font-weight: bold;")) {
            formatElements.add(dom.createElement("strong"));
        }
        if (style.contains("font-style: italic;")) {
            formatElements.add(dom.createElement("i"));
        }
        // Underline and line-through are checked separately, so "text-decoration: underline
        // line-through" yields two nested cite elements.
        if (style.matches(".*text-decoration: [^;]*underline.*")) {
            Element replacement = dom.createElement("cite");
            replacement.setAttribute("style", "text-decoration:underline");
            formatElements.add(replacement);
        }
        if (style.matches(".*text-decoration: [^;]*line-through.*")) {
            Element replacement = dom.createElement("cite");
            replacement.setAttribute("style", "text-decoration:line-through");
            formatElements.add(replacement);
        }
        return formatElements;
    }

    private void moveContent(@NotNull Element from, @NotNull Element to, @Nullable Node beforeNode) {
        while (from.hasChildNodes()) {
            // A null beforeNode makes insertBefore append, so children keep their order at the end
            // of the target.
            to.insertBefore(from.removeChild(from.getFirstChild()), beforeNode);
        }
    }

    protected abstract T createObjectModel(@NotNull InputStream content)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

    @NotNull
    private Document parse(@NotNull String html) throws UnsupportedEncodingException {
        Tidy tidy = new Tidy();
        // Warnings are off and Tidy's error stream goes to a discarded buffer; errors reach the
        // logger only through the listener below, and only at ERROR level.
        tidy.setShowWarnings(false);
        tidy.setXHTML(true);
        tidy.setErrout(new PrintWriter(new ByteArrayOutputStream()));
        // Must agree with the getBytes(UTF_8) encoding used when the input stream is built below.
        tidy.setInputEncoding(UTF_8);
        tidy.setMessageListener(new TidyMessageListener() {
            public void messageReceived(TidyMessage message) {
                if (message.getLevel() == TidyMessage.Level.ERROR) {
                    logger.warn("Error converting rich-text to XHTML: " + message.getMessage());
                }
            }
        });

        return tidy.parseDOM(new ByteArrayInputStream(html.getBytes(UTF_8)), null);
    }

    private void fixImages(@NotNull Document dom) {
        // The NodeList is live and shrinks as images are replaced, so the elements are copied into
        // a list first to avoid skipping any.
        NodeList imageList = dom.getElementsByTagName("img");
        Collection<Element> images = new ArrayList<Element>();
        for (int imageIndex = 0; imageIndex < imageList.getLength(); imageIndex++) {
            images.add((Element) imageList.item(imageIndex));
        }
        for (Element image : images) {
            Element replacement = fixImage(image, dom);
            image.getParentNode().replaceChild(replacement, image);
        }
    }

    public Element fixImage(@NotNull Element image, @NotNull Document doc) {
        // A src that yields no attachment name leaves the img unchanged; the replaceChild in
        // fixImages then puts it back in its own place.
        String attachmentName = RichTextUtils.nameFromUrl(image.getAttribute("src"));
        if (attachmentName == null) {
            logger.warn("Found image that does not point to an attachment in rich text.");
            return image;
        }
        Matcher wrappedMatcher = WRAPPED_PATTERN.matcher(attachmentName);
        // The type is computed from the original thumbnail name, before the name is rewritten
        // below.
        String type = setImageType(attachmentName, wrappedMatcher);
        // Remove thumbnail PNG extension if present
        if (wrappedMatcher.matches()) {
            // "x.rtf-1.png" becomes "x.rtf", so the object points at the wrapped file rather than
            // its PNG preview.
            attachmentName = wrappedMatcher.group(1) + "." + wrappedMatcher.group(2);
            logger.info("Replaced OLE thumbnail  " + attachmentName + " with OLE object.");
        } else if (doorsCompatibilityMode) {
            // Reference the attachment with an additional .rtf extension
            String imagePath = attachmentMap.getPath(attachmentName);
            // Looks up the image's path, then calls getPath again with that path plus ".rtf"
            // before the name is switched to the .rtf form.
            attachmentMap.getPath(imagePath + ".rtf", true);
            attachmentName = attachmentName + ".rtf";
        }
        Element object = createObject(doc, attachmentName);
        object.setAttribute("type", type);
        updateObjectDimensions(image, object);
        return object;
    }

    protected abstract String setImageType(String attachmentName, Matcher wrappedMatcher);

    private Element createObject(@NotNull Document doc, @NotNull String attachmentName) {
        Element object = doc.createElement(OBJECT);
        object.setAttribute("name", attachmentName);
        if (embedImages) {
            object.setAttribute("data", attachmentName);
        } else {
            // Both calls in createObject set the name attribute to the attachment name; only the
            // data attribute depends on embedImages.
            object.setAttribute("data", attachmentMap.getPath(attachmentName, true));
        }
        return object;
    }

    protected void updateObjectDimensions(@NotNull Element image, @NotNull Element object) {
        String styleAttribute = image.getAttribute("style");
        if (styleAttribute != null) {
            // Pieces are split on semicolons with surrounding whitespace removed, then checked
            // with startsWith.
            String[] styles = styleAttribute.split("\\s*;\\s*");
            for (String style : styles) {
                if (style.startsWith("width")) {
                    object.setAttribute("width", transformDimension(style));
                } else if (style.startsWith("height")) {
                    object.setAttribute("height", transformDimension(style));
                }
            }
        }
    }

    private String transformDimension(@NotNull String style) {
        // Takes the text between the first and second colon of a single declaration, then drops a
        // trailing "px".
        String value = style.split(":")[1];
        if (value.endsWith("px")) {
            value = value.substring(0, value.length() - 2);
        }
        return value;
    }

    private void postprocessTables(@NotNull Document dom) {
        try {
            NodeList attachmentTableBodys = (NodeList) xpath.evaluate(ATTACHMENT_TABLE_XPATH, dom, XPathConstants.NODESET);
            for (int index = 0; index < attachmentTableBodys.getLength(); index++) {
                Node attachmentTableBody = attachmentTableBodys.item(index);
                String text = xpath.evaluate(ATTACHMENT_TITLE_XPATH, attachmentTableBody);
                if (text.startsWith("Attachment:")) {
                    // substring(11) removes the 11-character "Attachment:" prefix; "Attachment:
                    // spec.pdf" gives "spec.pdf".
                    Element object = createObject(dom, text.substring(11).trim());
                    NodeList alternativeContent = (NodeList) xpath.evaluate(ATTACHMENT_ALT_XPATH, attachmentTableBody,
                            XPathConstants.NODESET);
                    for (int altIndex = 0; altIndex < alternativeContent.getLength(); altIndex++) {
                        // appendChild moves each node out of the table into the object as fallback
                        // content.
                        object.appendChild(alternativeContent.item(altIndex));
                    }

                    Node attachmentTable = attachmentTableBody.getParentNode();
                    Node parentNode = attachmentTable.getParentNode();
                    // The whole table, not just its tbody, is replaced by the object.
                    replaceChild(parentNode, object, attachmentTable);
                }
            }
        } catch (XPathExpressionException e) {
            // The XPath expressions are constants, so an evaluation failure is reported as an
            // unexpected synchronization error.
            throw new SynchronizationException("Unexpected error: " + e.toString(), e);
        }
    }

    private void replaceChild(@NotNull Node parent, @NotNull Node newChild, @NotNull Node oldChild) {
        // Inserting before removing keeps the new node at the old node's position among its
        // siblings.
        parent.insertBefore(newChild, oldChild);
        parent.removeChild(oldChild);
    }

    @NotNull
    private ByteArrayInputStream createXhtmlContent(@NotNull Document dom) throws TransformerFactoryConfigurationError,
            IOException, TransformerException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TransformerFactory tf = TransformerFactory.newInstance();
        // The stream is built in three parts: prefix bytes, body markup, then suffix bytes.
        content.write(getBeforeXhtml());

        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, UTF_8);
        // An identity transform replays the DOM as SAX events into the handler, which writes the
        // prefixed body markup into the same buffer.
        transformer.transform(new DOMSource(dom), new SAXResult(new BodyContentHandler(content)));

        content.write(getAfterXhtml());
        if (logger.isDebugEnabled()) {
            logger.debug("Converted rich text:\n" + new String(content.toByteArray()));
        }
        return new ByteArrayInputStream(content.toByteArray());
    }
    
    /**
     * Bytes written before the body markup so that createObjectModel receives the whole wrapped
     * document.
     */
    @NotNull
    protected abstract byte[] getBeforeXhtml();

    @NotNull
    protected abstract byte[] getAfterXhtml();

    @NotNull
    protected abstract List<String> loadEmbeddedObjects(@NotNull T model);

    /**
     * Reports the embedImages flag that decides the data attribute in createObject.
     */
    public boolean isEmbedAttachments() {
        return embedImages;
    }
}
