/*
 * Stand-in for Eclipse RMF, not served by Maven Central: reads and writes ReqIF 1.0, RIF 1.2 and RIF 1.1a files.
 */
package org.eclipse.rmf.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.eclipse.emf.ecore.util.BasicExtendedMetaData;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLOptions;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLOptionsImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * The XML form of a {@link ModelPackage}: an object is an element named after its class; a feature is an XML
 * attribute or a child element named after it; a containment element holds the contained objects' elements, a
 * reference element holds {@code <CLASS-REF>identifier</CLASS-REF>} elements; XHTML and other foreign content
 * is read and written through EMF's XML resource with extended metadata.
 */
public final class ModelXml {

    /**
     * Turns a ReqIF or RIF file into EMF objects and back using plain DOM. read parses with a
     * namespace-aware builder, checks the root's namespace and name against the package, and
     * copies the root's prefixed xmlns declarations into the caller's map. It then builds the
     * objects with Reader.object and only afterwards runs Reader.resolve, because references are
     * queued by identifier until the whole tree has been read. write builds a root declaring the
     * package namespace, the caller's prefixes and an xhtml prefix, lets Writer.fill add indented
     * children, and writes its own XML declaration ahead of the transformer's output. XHTML and
     * other foreign content goes through a separate EMF XML resource for each fragment.
     */
    private static final DatatypeFactory DATES;

    static {
        try {
            DATES = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private ModelXml() {
    }

    /** The XHTML packages of ReqIF and RIF, for loading XHTML through EMF; other namespaces are loaded as AnyType. */
    public static EPackage.Registry xhtmlRegistry() {
        return Xhtml.REGISTRY;
    }

    private static final class Xhtml {
        static final EPackage.Registry REGISTRY = new EPackageRegistryImpl();

        static {
            for (EPackage xhtml : new EPackage[] {org.eclipse.rmf.rif12.xhtml.XhtmlPackage.eINSTANCE,
                    org.eclipse.rmf.reqif10.xhtml.XhtmlPackage.eINSTANCE}) {
                REGISTRY.put(xhtml.getNsURI(), xhtml);
            }
        }
    }

    static EObject read(InputStream in, ModelPackage model, Map<String, String> prefixes) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (!model.getNsURI().equals(root.getNamespaceURI()) || !model.xmlName(model.root()).equals(root.getLocalName())) {
            throw new IOException("Not a " + model.xmlName(model.root()) + " document of " + model.getNsURI() + ": "
                    + root.getNamespaceURI() + " " + root.getLocalName());
        }
        NamedNodeMap attributes = root.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI()) && attribute.getPrefix() != null) {
                prefixes.put(attribute.getLocalName(), attribute.getNodeValue());
            }
        }
        Reader reader = new Reader(model);
        EObject result = reader.object(root, model.root());
        reader.resolve();
        return result;
    }

    static void write(EObject object, OutputStream out, ModelPackage model, Map<String, String> prefixes,
            String encoding) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().newDocument();
            Element root = document.createElementNS(model.getNsURI(), model.xmlName(object.eClass()));
            document.appendChild(root);
            Map<String, String> declared = new HashMap<>(prefixes);
            declared.putIfAbsent("xhtml", model.xhtmlNs());
            root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", model.getNsURI());
            for (Map.Entry<String, String> prefix : declared.entrySet()) {
                root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix.getKey(), prefix.getValue());
            }
            new Writer(document, model, declared).fill(root, object, 0);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            out.write(("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n").getBytes(encoding));
            transformer.transform(new DOMSource(document), new StreamResult(out));
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static final class Reader {
        private final ModelPackage model;
        private final Map<String, EObject> identified = new HashMap<>();
        private final List<Object[]> references = new ArrayList<>();
        private final ExtendedMetaData metaData = new BasicExtendedMetaData(Xhtml.REGISTRY);

        Reader(ModelPackage model) {
            this.model = model;
        }

        EObject object(Element element, EClass eClass) throws IOException {
            EObject object = model.getEFactoryInstance().create(eClass);
            if (model.hasAnyContent(eClass)) {
                FeatureMap mixed = ModelObject.get(object, "mixed");
                for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node instanceof Element child) {
                        FeatureMap.Entry entry = fragment(child);
                        if (entry != null) {
                            mixed.add(entry.getEStructuralFeature(), entry.getValue());
                        }
                    } else if (node instanceof Text && !node.getNodeValue().isBlank()) {
                        mixed.add(FeatureMapUtil.createTextEntry(node.getNodeValue()));
                    }
                }
                return object;
            }
            if (model.holdsXhtml(eClass)) {
                for (Element child : children(element)) {
                    EStructuralFeature root = eClass.getEStructuralFeature(child.getLocalName());
                    FeatureMap.Entry entry = root != null ? fragment(child) : null;
                    if (entry != null) {
                        object.eSet(root, entry.getValue());
                    }
                }
                return object;
            }
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                EStructuralFeature feature = model.featureByXml(eClass, attribute.getLocalName());
                if (attribute.getNamespaceURI() == null && feature instanceof EAttribute) {
                    object.eSet(feature, value(feature, attribute.getNodeValue()));
                }
            }
            for (Element child : children(element)) {
                EStructuralFeature feature = model.featureByXml(eClass, child.getLocalName());
                if (feature == null || !model.getNsURI().equals(child.getNamespaceURI())) {
                    continue;
                }
                if (feature instanceof EAttribute) {
                    object.eSet(feature, value(feature, child.getTextContent()));
                } else if (!((EReference) feature).isContainment()) {
                    for (Element reference : children(child)) {
                        references.add(new Object[] {object, feature, reference.getLocalName(),
                                reference.getTextContent().strip()});
                    }
                } else if (model.xmlName(((EReference) feature).getEReferenceType()) == null) {
                    add(object, feature, object(child, ((EReference) feature).getEReferenceType()));
                } else {
                    for (Element grandChild : children(child)) {
                        EClass childClass = model.classByXml(grandChild.getLocalName());
                        if (childClass != null && ((EReference) feature).getEReferenceType().isSuperTypeOf(childClass)) {
                            add(object, feature, object(grandChild, childClass));
                        }
                    }
                }
            }
            if (model.isIdentified(eClass)) {
                identified.put(ModelObject.get(object, "identifier"), object);
            }
            return object;
        }

        /** Loads a foreign element through EMF: the entry of its document root that holds the element's object. */
        private FeatureMap.Entry fragment(Element element) throws IOException {
            XMLResourceImpl resource = new XMLResourceImpl();
            Map<Object, Object> options = new HashMap<>();
            options.put(XMLResource.OPTION_EXTENDED_META_DATA, metaData);
            options.put(XMLResource.OPTION_DOM_USE_NAMESPACES_IN_SCOPE, Boolean.TRUE);
            XMLOptions xmlOptions = new XMLOptionsImpl();
            xmlOptions.setProcessAnyXML(true);
            options.put(XMLResource.OPTION_XML_OPTIONS, xmlOptions);
            resource.load(element, options);
            if (!resource.getContents().isEmpty()) {
                for (FeatureMap.Entry entry : (FeatureMap) ModelObject.get(resource.getContents().get(0), "mixed")) {
                    if (entry.getValue() instanceof EObject) {
                        return entry;
                    }
                }
            }
            return null;
        }

        /** References are resolved by identifier; an unknown one gets an object of the named class with that id. */
        void resolve() {
            for (Object[] reference : references) {
                EStructuralFeature feature = (EStructuralFeature) reference[1];
                String id = (String) reference[3];
                EObject target = identified.get(id);
                if (target == null) {
                    EClass eClass = model.classByXml(((String) reference[2]).replaceFirst("-REF$", ""));
                    if (eClass == null || !model.isIdentified(eClass)) {
                        continue;
                    }
                    target = model.getEFactoryInstance().create(eClass);
                    ModelObject.set(target, "identifier", id);
                    identified.put(id, target);
                }
                if (feature.getEType().isInstance(target)) {
                    add((EObject) reference[0], feature, target);
                }
            }
        }

        @SuppressWarnings("unchecked")
        private static void add(EObject object, EStructuralFeature feature, Object value) {
            if (feature.isMany()) {
                ((List<Object>) object.eGet(feature)).add(value);
            } else {
                object.eSet(feature, value);
            }
        }

        private static Object value(EStructuralFeature feature, String text) {
            Class<?> type = feature.getEType().getInstanceClass();
            if (type == String.class) {
                return text;
            }
            text = text.strip();
            if (type == Boolean.class) {
                return "true".equalsIgnoreCase(text) || "1".equals(text);
            } else if (type == BigInteger.class) {
                return new BigInteger(text);
            } else if (type == Double.class) {
                return Double.valueOf(text.replace("INF", "Infinity"));
            } else if (type == XMLGregorianCalendar.class) {
                return DATES.newXMLGregorianCalendar(text);
            }
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(text)) {
                    return constant;
                }
            }
            return null;
        }
    }

    private static final class Writer {
        private final Document document;
        private final ModelPackage model;
        private final Map<String, String> prefixes;

        Writer(Document document, ModelPackage model, Map<String, String> prefixes) {
            this.document = document;
            this.model = model;
            this.prefixes = prefixes;
        }

        void fill(Element element, EObject object, int depth) throws IOException {
            EClass eClass = object.eClass();
            if (model.hasAnyContent(eClass)) {
                for (FeatureMap.Entry entry : (FeatureMap) ModelObject.get(object, "mixed")) {
                    if (entry.getValue() instanceof EObject value) {
                        element.appendChild(fragment(value));
                    } else if (entry.getValue() instanceof String text && !FeatureMapUtil.isComment(entry)) {
                        element.appendChild(document.createTextNode(text));
                    }
                }
                return;
            }
            if (model.holdsXhtml(eClass)) {
                for (String root : new String[] {"div", "p"}) {
                    EObject value = ModelObject.get(object, root);
                    if (value != null) {
                        element.appendChild(fragment(value));
                    }
                }
                return;
            }
            List<EStructuralFeature> features = eClass.getEAllStructuralFeatures();
            for (EStructuralFeature feature : features) {
                String text = model.isXmlAttribute(feature) ? text(object, feature) : null;
                if (text != null) {
                    element.setAttribute(model.xmlName(feature), text);
                }
            }
            for (EStructuralFeature feature : features) {
                String name = model.xmlName(feature);
                if (name == null || model.isXmlAttribute(feature)) {
                    continue;
                }
                if (feature instanceof EAttribute) {
                    String text = text(object, feature);
                    if (text != null) {
                        child(element, name, depth + 1).setTextContent(text);
                    }
                    continue;
                }
                List<?> values = feature.isMany() ? (List<?>) object.eGet(feature)
                        : object.eGet(feature) == null ? List.of() : List.of(object.eGet(feature));
                if (values.isEmpty()) {
                    continue;
                }
                Element wrapper = child(element, name, depth + 1);
                if (!((EReference) feature).isContainment()) {
                    for (Object value : values) {
                        EObject target = (EObject) value;
                        child(wrapper, model.xmlName(target.eClass()) + "-REF", depth + 2)
                                .setTextContent(ModelObject.get(target, "identifier"));
                    }
                } else if (model.xmlName(((EReference) feature).getEReferenceType()) == null) {
                    fill(wrapper, (EObject) values.get(0), depth + 1);
                    continue;
                } else {
                    for (Object value : values) {
                        EObject contained = (EObject) value;
                        fill(child(wrapper, model.xmlName(contained.eClass()), depth + 2), contained, depth + 2);
                    }
                }
                end(wrapper, depth + 1);
            }
            end(element, depth);
        }

        private Element child(Element parent, String name, int depth) {
            parent.appendChild(document.createTextNode("\n" + "  ".repeat(depth)));
            return (Element) parent.appendChild(document.createElementNS(model.getNsURI(), name));
        }

        private void end(Element element, int depth) {
            if (element.getLastChild() != null) {
                element.appendChild(document.createTextNode("\n" + "  ".repeat(depth)));
            }
        }

        /** Saves a foreign object through EMF, named by the feature that contains it, with the document's prefixes. */
        private Element fragment(EObject value) throws IOException {
            XMLResourceImpl resource = new XMLResourceImpl() {
                @Override
                protected XMLHelper createXMLHelper() {
                    XMLHelper helper = super.createXMLHelper();
                    helper.getPrefixToNamespaceMap().putAll(prefixes);
                    return helper;
                }
            };
            Map<Object, Object> options = new HashMap<>();
            options.put(XMLResource.OPTION_ROOT_OBJECTS, Collections.singletonList(value));
            options.put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
            options.put(XMLResource.OPTION_SAVE_TYPE_INFORMATION, Boolean.FALSE);
            options.put(XMLResource.OPTION_USE_ENCODED_ATTRIBUTE_STYLE, Boolean.TRUE);
            Element element = (Element) document.importNode(resource.save(null, options, null).getDocumentElement(), true);
            NamedNodeMap attributes = element.getAttributes();
            for (int i = attributes.getLength() - 1; i >= 0; i--) {
                Attr attribute = (Attr) attributes.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())
                        && attribute.getValue().equals(prefixes.get(attribute.getLocalName()))) {
                    element.removeAttributeNode(attribute);
                }
            }
            return element;
        }

        private static String text(EObject object, EStructuralFeature feature) {
            Object value = object.eGet(feature);
            if (value == null && feature.isRequired()) {
                Class<?> type = feature.getEType().getInstanceClass();
                value = type == String.class ? "" : type == Boolean.class ? Boolean.FALSE
                        : type == XMLGregorianCalendar.class ? DATES.newXMLGregorianCalendar(new GregorianCalendar()) : "0";
            }
            if (value instanceof XMLGregorianCalendar date) {
                return date.toXMLFormat();
            }
            return value instanceof Enum<?> constant ? constant.name() : value == null ? null : value.toString();
        }
    }

    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element child) {
                children.add(child);
            }
        }
        return children;
    }
}
