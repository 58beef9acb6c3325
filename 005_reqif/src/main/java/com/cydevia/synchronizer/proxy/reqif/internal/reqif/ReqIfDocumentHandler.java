/*
 * Builds ReqIF requirement documents on the EMF ReqIF model, starting either from a bundled
 * template or from a document read by a ReqIfDocumentLoader, and serializes them with
 * tool-extension XML added. The private constructor splits the per-instance template copy into a
 * specification template, an object-type template and five shared datatypes, then picks the
 * template or the loaded model as the working document. Callers add specifications, object types
 * through TypeBuilder, and attributes and enumeration values through EnumerationAttributeBuilder.
 * These builders write into the handler's shared maps and its list of new attributes. create()
 * adds the pending specifications, writes the model to a DOM, adds TOOL-EXTENSIONS entries by
 * XPath and returns the bytes.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.reqif;

import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.proxy.reqif.internal.DocumentLoader;
import com.cydevia.synchronizer.proxy.reqif.internal.IDocumentBuilder;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.rmf.reqif10.AttributeDefinition;
import org.eclipse.rmf.reqif10.AttributeDefinitionDate;
import org.eclipse.rmf.reqif10.AttributeDefinitionEnumeration;
import org.eclipse.rmf.reqif10.AttributeDefinitionInteger;
import org.eclipse.rmf.reqif10.AttributeDefinitionReal;
import org.eclipse.rmf.reqif10.AttributeDefinitionString;
import org.eclipse.rmf.reqif10.AttributeDefinitionXHTML;
import org.eclipse.rmf.reqif10.DatatypeDefinition;
import org.eclipse.rmf.reqif10.DatatypeDefinitionDate;
import org.eclipse.rmf.reqif10.DatatypeDefinitionEnumeration;
import org.eclipse.rmf.reqif10.DatatypeDefinitionInteger;
import org.eclipse.rmf.reqif10.DatatypeDefinitionReal;
import org.eclipse.rmf.reqif10.DatatypeDefinitionString;
import org.eclipse.rmf.reqif10.DatatypeDefinitionXHTML;
import org.eclipse.rmf.reqif10.EmbeddedValue;
import org.eclipse.rmf.reqif10.EnumValue;
import org.eclipse.rmf.reqif10.ReqIF;
import org.eclipse.rmf.reqif10.ReqIF10Factory;
import org.eclipse.rmf.reqif10.ReqIFHeader;
import org.eclipse.rmf.reqif10.SpecObjectType;
import org.eclipse.rmf.reqif10.SpecRelationType;
import org.eclipse.rmf.reqif10.SpecType;
import org.eclipse.rmf.reqif10.Specification;
import org.eclipse.rmf.reqif10.common.util.ReqIF10Util;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReqIfDocumentHandler implements IDocumentBuilder {

    /**
     * Wraps one SpecType in the working document so callers can add attributes to it. It is an
     * inner class so that it can reach the handler's shared datatypes, maps and new-attribute
     * list.
     */
    public class TypeBuilder implements ITypeBuilder {

        @NotNull
        private final SpecType specType;

        public TypeBuilder(@NotNull String name) {
            // We don't create an EMF object from scratch, we rather copy it from the template.
            specType = EcoreUtil.copy(ReqIfDocumentHandler.this.typeTemplate);
            // The copy keeps the template's identifier, so it needs a fresh one to be unique
            // within the document.
            specType.setIdentifier(generateUUID());
            specType.setLastChange(now());
            specType.setLongName(name);
            // The type is added to the working model here, but it is entered in the handler's
            // specTypes map only by createType.
            reqIf.getCoreContent().getSpecTypes().add(specType);
            // Maps each attribute the copied type carries to the handler's shared datatype of the
            // same kind. Any other attribute kind stops construction with
            // UnsupportedOperationException.
            for (AttributeDefinition attribute : specType.getSpecAttributes()) {
                DatatypeDefinition datatypeDefinition = null;
                if (attribute instanceof AttributeDefinitionString) {
                    datatypeDefinition = typeString;
                } else if (attribute instanceof AttributeDefinitionDate) {
                    datatypeDefinition = typeDateTime;
                } else if (attribute instanceof AttributeDefinitionXHTML) {
                    datatypeDefinition = typeRichText;
                } else if (attribute instanceof AttributeDefinitionReal) {
                    datatypeDefinition = typeReal;
                } else if (attribute instanceof AttributeDefinitionInteger) {
                    datatypeDefinition = typeInteger;
                } else {
                    throw new UnsupportedOperationException("Template contains unsupported attribute type "
                            + attribute.getClass());
                }
                EList<DatatypeDefinition> datatypes = reqIf.getCoreContent().getDatatypes();
                // contains compares object references, so the shared datatype is added to the
                // model at most once across all types built this way.
                if (!datatypes.contains(datatypeDefinition)) {
                    datatypes.add(datatypeDefinition);
                }
            }
        }

        /**
         * Used by initializeExisting to wrap a type that is already in a loaded document. Nothing
         * in the model is changed.
         */
        public TypeBuilder(@NotNull SpecType specType) {
            this.specType = specType;
        }

        @Override
        @NotNull
        public String getId() {
            return specType.getIdentifier();
        }

        @Override
        @NotNull
        public IEnumerationAttributeBuilder addEnumerationAttribute(@NotNull String name,
                                                                    @NotNull String enumerationName,
                                                                    boolean multi) {
            // The builder's constructor already appends the attribute to this type. Here it is
            // also indexed by attribute identifier so that getEnumerationAttribute can find it
            // later.
            EnumerationAttributeBuilder enumerationAttributeBuilder =
                    new EnumerationAttributeBuilder(name, enumerationName, multi, this);
            enumAttributes.put(enumerationAttributeBuilder.getId(), enumerationAttributeBuilder);
            return enumerationAttributeBuilder;
        }

        @Override
        @NotNull
        public String addAttribute(@NotNull String name,
                                   @NotNull String type) {
            // Maps a caller type keyword onto a ReqIF attribute kind bound to the matching shared
            // datatype. For example, "user" and "text" both become a string attribute on
            // typeString, and "comment" becomes an XHTML attribute on typeRichText.
            org.eclipse.rmf.reqif10.AttributeDefinition attribute = null;
            if ("float".equals(type)) {
                AttributeDefinitionReal realAttr = FACTORY.createAttributeDefinitionReal();
                realAttr.setType(typeReal);
                attribute = realAttr;
            } else if ("integer".equals(type)) {
                AttributeDefinitionInteger integerAttr = FACTORY.createAttributeDefinitionInteger();
                integerAttr.setType(typeInteger);
                attribute = integerAttr;
            } else if ("string".equals(type) || "user".equals(type) || "text".equals(type)) {
                AttributeDefinitionString stringAttr = FACTORY.createAttributeDefinitionString();
                stringAttr.setType(typeString);
                attribute = stringAttr;
            } else if ("date-time".equals(type) || "date".equals(type)) {
                AttributeDefinitionDate dateAttr = FACTORY.createAttributeDefinitionDate();
                dateAttr.setType(typeDateTime);
                attribute = dateAttr;
            } else if ("rich-text".equals(type) || "comment".equals(type)) {
                AttributeDefinitionXHTML richTextAttr = FACTORY.createAttributeDefinitionXHTML();
                richTextAttr.setType(typeRichText);
                attribute = richTextAttr;
            }
            // Any keyword not listed above, including a case variant such as "Float", leaves
            // attribute null and is rejected here.
            if (attribute == null) {
                throw new IllegalArgumentException("Unsupported type: "
                        + type);
            }
            return addAttribute(name, attribute).getIdentifier();
        }

        /**
         * Sets the fields every caller-named attribute shares (editable, change time, long name)
         * and then registers it. It returns the same object, so the enumeration builder can read
         * it back with its concrete type.
         */
        private org.eclipse.rmf.reqif10.AttributeDefinition addAttribute(String name,
                                                                         org.eclipse.rmf.reqif10.AttributeDefinition attribute) {
            attribute.setEditable(true);
            attribute.setLastChange(now());
            attribute.setLongName(name);
            addAttribute(attribute);
            return attribute;
        }

        /**
         * Shared final step for every attribute added to this type: it appends the attribute,
         * records it as new, and makes sure its datatype is declared in the document.
         */
        private void addAttribute(org.eclipse.rmf.reqif10.AttributeDefinition attribute) {
            EList<org.eclipse.rmf.reqif10.AttributeDefinition> specAttributes = specType.getSpecAttributes();
            specAttributes.add(attribute);

            // Newly added attributes needs some special handling, we need to add corresponding ToolExtension as well.
            if (newAttributeIds.add(attribute.getIdentifier())) {
                attribute.setEditable(true);
                newAttributes.add(attribute);
            }

            // Make sure the datatype used by the attribute is defined.
            EList<DatatypeDefinition> datatypes = reqIf.getCoreContent().getDatatypes();
            // ReqIF10Util resolves the datatype that the attribute's concrete kind points to, for
            // example typeReal for an AttributeDefinitionReal.
            DatatypeDefinition usedType = ReqIF10Util.getDatatypeDefinition(attribute);
            boolean exists = false;
            // Matching is by identifier, not by reference. A datatype that is already declared
            // under the same identifier, such as one from a loaded document, is not added again.
            for (DatatypeDefinition datatype : datatypes) {
                if (datatype.getIdentifier().equals(usedType.getIdentifier())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                datatypes.add(usedType);
            }
        }

        /**
         * Copies a registered default attribute into this type unless the type already holds an
         * attribute whose identifier equals the given key. Unknown keys are ignored.
         */
        @Override
        public boolean addDefaultAttribute(@NotNull String id) {
            org.eclipse.rmf.reqif10.AttributeDefinition defaultAttribute =
                    defaultAttributes.get(id);
            boolean added = false;
            if (defaultAttribute != null) {
                boolean exists = false;
                for (org.eclipse.rmf.reqif10.AttributeDefinition attribute : specType.getSpecAttributes()) {
                    if (id.equals(attribute.getIdentifier())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    org.eclipse.rmf.reqif10.AttributeDefinition attributeDefinition =
                            EcoreUtil.copy(defaultAttribute);
                    // The copy needs its own identifier so that it is not confused with the shared
                    // default definition or with copies in other types.
                    attributeDefinition.setIdentifier(generateUUID());
                    addAttribute(attributeDefinition);
                }
            }
            return added;
        }

        @Override
        @NotNull
        public IEnumerationAttributeBuilder getEnumerationAttribute(@NotNull String reqIfId) {
            // Looks up only enumeration attributes indexed in the handler-wide enumAttributes map.
            // That map is keyed by attribute identifier across all types, not just this one.
            return enumAttributes.get(reqIfId);
        }
    }

    /**
     * Wraps one enumeration attribute and its enumeration datatype so that callers can append
     * values to it.
     */
    public class EnumerationAttributeBuilder implements IEnumerationAttributeBuilder {

        @NotNull
        private final DatatypeDefinitionEnumeration enumerationType;
        @NotNull
        private final AttributeDefinitionEnumeration enumerationAttribute;

        /**
         * Builds a new enumeration datatype and an attribute bound to it, then adds the attribute
         * to the given type through the TypeBuilder path. That path names the attribute, marks it
         * new and declares its datatype.
         */
        public EnumerationAttributeBuilder(String attributeName,
                                           String enumerationName,
                                           boolean multi,
                                           TypeBuilder typeBuilder) {
            DatatypeDefinitionEnumeration type = FACTORY.createDatatypeDefinitionEnumeration();
            type.setLastChange(ReqIfDocumentHandler.this.now());
            type.setLongName(enumerationName);

            AttributeDefinitionEnumeration attribute = FACTORY.createAttributeDefinitionEnumeration();
            attribute.setLastChange(ReqIfDocumentHandler.this.now());
            attribute.setMultiValued(multi);
            attribute.setType(type);
            enumerationAttribute = (AttributeDefinitionEnumeration) typeBuilder.addAttribute(attributeName, attribute);
            // The datatype is read back from the attribute rather than taken from the local
            // variable, so this builder and the model refer to the same object.
            enumerationType = enumerationAttribute.getType();
            reqIf.getCoreContent().getDatatypes().add(enumerationType);
        }

        /**
         * Wraps an enumeration attribute found in a loaded document. Its datatype and existing
         * values are used as they are.
         */
        public EnumerationAttributeBuilder(@NotNull AttributeDefinitionEnumeration enumerationAttribute) {
            this.enumerationAttribute = enumerationAttribute;
            enumerationType = enumerationAttribute.getType();
        }

        @Override
        @NotNull
        public String getId() {
            return enumerationAttribute.getIdentifier();
        }

        /**
         * Appends a value to the enumeration datatype and returns the value's identifier.
         */
        @Override
        public String addValue(@NotNull String name) {
            EnumValue value = FACTORY.createEnumValue();
            value.setLongName(name);
            value.setLastChange(now());

            EmbeddedValue embeddedValue = FACTORY.createEmbeddedValue();
            // The key is computed before the value is appended, so keys count up from one in
            // insertion order. With two values already present, the next value gets key 3.
            embeddedValue.setKey(BigInteger.valueOf(enumerationAttribute.getType().getSpecifiedValues().size() + 1));
            // The value's name is stored both as its long name and as the embedded value's other
            // content.
            embeddedValue.setOtherContent(name);
            value.setProperties(embeddedValue);

            enumerationType.getSpecifiedValues().add(value);
            return value.getIdentifier();
        }
    }

    /**
     * TEMPLATE is parsed once per class load. Every handler works on an EcoreUtil copy of it, so
     * the shared instance is never changed.
     */
    private static final ReqIF10Factory FACTORY = ReqIF10Factory.eINSTANCE;
    private static final DatatypeFactory DATATYPE_FACTORY;
    private static final ReqIF TEMPLATE;
    /**
     * Holds specifications created through createSpecification. They join the model only when
     * create() runs.
     */
    private Collection<Specification> specifications = new ArrayList<Specification>();
    private ReqIF reqIf = null;
    private final Specification specificationTemplate;
    private final SpecObjectType typeTemplate;
    @NotNull
    private final DatatypeDefinitionString typeString;
    @NotNull
    private final DatatypeDefinitionDate typeDateTime;
    @NotNull
    private final DatatypeDefinitionXHTML typeRichText;
    @NotNull
    private final DatatypeDefinitionReal typeReal;
    @NotNull
    private final DatatypeDefinitionInteger typeInteger;
    /**
     * Registry of type builders keyed by ReqIF type identifier. getType reads it, and it is filled
     * by createType or by initializeExisting.
     */
    private final Map<String, TypeBuilder> specTypes = new HashMap<String, TypeBuilder>();
    private final Map<String, EnumerationAttributeBuilder> enumAttributes =
            new HashMap<String, EnumerationAttributeBuilder>();
    /**
     * Insertion order is kept, so createType applies default attributes to each new type in the
     * order they were registered.
     */
    private final Map<String, org.eclipse.rmf.reqif10.AttributeDefinition> defaultAttributes =
            new LinkedHashMap<String, org.eclipse.rmf.reqif10.AttributeDefinition>();
    /**
     * Attributes added through any TypeBuilder, in the order they were added. At write time each
     * gets a read-only reference in the tool extension. newAttributeIds below keeps this list free
     * of duplicate identifiers.
     */
    private final Collection<org.eclipse.rmf.reqif10.AttributeDefinition> newAttributes =
            new ArrayList<org.eclipse.rmf.reqif10.AttributeDefinition>();
    private final Collection<String> newAttributeIds = new HashSet<String>();

    private static final String DOORS_NS = "http://www.ibm.com/rdm/doors/REQIF/xmlns/1.0";
    private static final String REQIF_NS = "http://www.omg.org/spec/ReqIF/20110401/reqif.xsd";
    private ReqIfDocumentLoader reqIfDocumentLoader;

    static {
        // A failure here, including a failure to read the bundled template resource, ends class
        // loading with a RuntimeException. No handler can be created after that.
        try {
            DATATYPE_FACTORY = DatatypeFactory.newInstance();
            InputStream data = ReqIfDocumentHandler.class.getResourceAsStream("template.reqif");
            try {
                TEMPLATE = DocumentLoader.loadReqIfDocument(data, "template.reqif");
            } finally {
                data.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(
                    "Initialization Error.",
                    e);
        }
    }

    public ReqIfDocumentHandler(@NotNull String name,
                                @Nullable ReqIfDocumentLoader loader) {
        // Passing a null loader starts a new document from the template. A non-null loader makes
        // the loader's model the working document.
        this(name, EcoreUtil.copy(TEMPLATE), loader);
    }

    public ReqIfDocumentHandler(@NotNull IPackageHandler packageHandler,
                                @NotNull String documentName) throws IOException {
        // Reads the named document from the package. Any IOException from loading reaches the
        // caller before a handler exists.
        this(documentName, EcoreUtil.copy(TEMPLATE), loadDocumentLoader(packageHandler, documentName));
    }

    private static ReqIfDocumentLoader loadDocumentLoader(IPackageHandler packageHandler, String documentName)
            throws IOException {
        ReqIfDocumentLoader documentLoader;
        documentLoader = ReqIfDocumentLoader.load(packageHandler, documentName);
        return documentLoader;
    }

    /**
     * Relies on a fixed template layout: at least one specification, a first spec type that is a
     * SpecObjectType, and datatypes at indexes 0 to 4 in the order string, XHTML, date, real,
     * integer. A different layout fails here with a cast or index exception.
     */
    private ReqIfDocumentHandler(@NotNull
                                         String documentName,
                                 @NotNull
                                         ReqIF template,
                                 @Nullable
                                         ReqIfDocumentLoader loader) {
        this.reqIfDocumentLoader = loader;
        EList<Specification> specifications = template.getCoreContent().getSpecifications();
        specificationTemplate = specifications.get(0);
        // Only the first specification is kept as a template. Clearing the list leaves the
        // template model with no specifications, so create() adds only those built through
        // createSpecification.
        specifications.clear();

        typeTemplate = (SpecObjectType) template.getCoreContent().getSpecTypes().remove(0);
        // The type template is removed from the model and stripped of attributes, so each copy
        // made by TypeBuilder starts with no attributes.
        typeTemplate.getSpecAttributes().clear();

        List<DatatypeDefinition> dataTypes = template.getCoreContent().getDatatypes();
        typeString = (DatatypeDefinitionString) dataTypes.get(0);
        typeRichText = (DatatypeDefinitionXHTML) dataTypes.get(1);
        typeDateTime = (DatatypeDefinitionDate) dataTypes.get(2);
        typeReal = (DatatypeDefinitionReal) dataTypes.get(3);
        typeInteger = (DatatypeDefinitionInteger) dataTypes.get(4);

        // With a loader, the template copy still provides the type template and the shared
        // datatypes. The model that gets written, however, is the loaded one.
        if (loader == null) {
            reqIf = template;
            initializeNew(documentName);
        } else {
            reqIf = reqIfDocumentLoader.getReqIf();
            initializeExisting();
        }
    }

    /**
     * Registers a builder for every spec type in the loaded model, relation types included. Every
     * enumeration attribute is also indexed so that getEnumerationAttribute and getType work on
     * existing content.
     */
    private void initializeExisting() {
        for (SpecType type : reqIf.getCoreContent().getSpecTypes()) {
            specTypes.put(type.getIdentifier(),
                    new TypeBuilder(type));
            for (org.eclipse.rmf.reqif10.AttributeDefinition attribute : type.getSpecAttributes()) {
                if (attribute instanceof AttributeDefinitionEnumeration) {
                    AttributeDefinitionEnumeration enumAttribute = (AttributeDefinitionEnumeration) attribute;
                    EnumerationAttributeBuilder enumBuilder = new EnumerationAttributeBuilder(enumAttribute);
                    enumAttributes.put(
                            enumAttribute.getIdentifier(),
                            enumBuilder);
                }
            }
        }
    }

    private void initializeNew(@Nullable
                               String documentName) {
        ReqIFHeader theHeader = reqIf.getTheHeader();
        theHeader.setIdentifier(generateUUID());
        // The title is the base name without directory or extension. For example,
        // "modules/Customer.reqif" becomes "Customer".
        theHeader.setTitle(FilenameUtils.getBaseName(documentName));
    }

    @Override
    @NotNull
    public InputStream create() {
        // The whole document is built in memory, and the caller receives a stream over the
        // finished bytes.
        ByteArrayOutputStream result = new java.io.ByteArrayOutputStream();
        reqIf.getTheHeader().setCreationTime(now());
        // Pending specifications are added to the model only now, so specifications created
        // earlier become part of the model written here.
        reqIf.getCoreContent().getSpecifications().addAll(specifications);
        write(result);
        return new ByteArrayInputStream(result.toByteArray());
    }

    private void write(@NotNull
                               OutputStream out) {
        // When the document came from a loader, its original tool-extension data is passed to the
        // writer. A new document has none.
        InputStream toolExtensionsData = reqIfDocumentLoader != null ? reqIfDocumentLoader.getToolExtensionsData()
                : null;
        ReqIfDocumentWriter writer = new ReqIfDocumentWriter(reqIf, toolExtensionsData);
        Document dom = writer.generateDocument();

        try {
            // Runs after the model has been turned into a DOM and before serialization, so the
            // added extension nodes are part of the output.
            generateToolExtension(dom);
        } catch (XPathExpressionException e) {
            // The checked XPath exception is rethrown as the synchronizer's
            // SynchronizationException with the cause kept.
            throw new SynchronizationException("Failed to generate ToolExtension.", e);
        }

        writer.writeDocument(dom, out);

    }

    @NotNull
    private XMLGregorianCalendar now() {
        // A new GregorianCalendar holds the current instant in the default time zone, and that is
        // converted for ReqIF timestamp fields.
        return ReqIfDocumentHandler.DATATYPE_FACTORY.newXMLGregorianCalendar(new GregorianCalendar());
    }

    @Override
    @NotNull
    public String createSpecification(@NotNull
                                              String name) {
        // Each specification is a copy of the template's first specification. It is given a fresh
        // identifier, the current time and the caller's name.
        Specification specification = EcoreUtil.copy(specificationTemplate);
        specification.setIdentifier(generateUUID());
        specification.setLastChange(now());
        specification.setLongName(name);
        specifications.add(specification);
        return specification.getIdentifier();
    }

    /**
     * Create a new specification object type.
     *
     * @param name The name of the new object type.
     * @return The builder of the new object type.
     */
    @Override
    @NotNull
    public TypeBuilder createType(@NotNull
                                          String name) {
        // The builder is registered under its new identifier before defaults are applied, so
        // getType finds it right away.
        TypeBuilder typeBuilder = new TypeBuilder(name);
        specTypes.put(typeBuilder.getId(), typeBuilder);
        for (String defaultAttribute : defaultAttributes.keySet()) {
            typeBuilder.addDefaultAttribute(defaultAttribute);
        }
        return typeBuilder;
    }

    @Override
    @NotNull
    public ITypeBuilder getType(@NotNull
                                        String reqIfId) {
        return specTypes.get(reqIfId);
    }

    @Override
    @NotNull
    public String createRelationType(@NotNull
                                             String name,
                                     @NotNull
                                             String specificationId) {
        // The relation type is appended to the model's spec types. getRelationTypeByName can then
        // find it by its long name.
        SpecRelationType relationType = FACTORY.createSpecRelationType();
        relationType.setLastChange(now());
        relationType.setLongName(name);
        reqIf.getCoreContent().getSpecTypes().add(relationType);
        return relationType.getIdentifier();
    }

    public ReqIF getReqIf() {
        return reqIf;
    }

    @Override
    @Nullable
    public String getRelationTypeByName(@NotNull
                                                String name,
                                        @NotNull
                                                String specificationId) {
        // Returns the first relation type whose long name matches, or null when none does.
        for (SpecType type : reqIf.getCoreContent().getSpecTypes()) {
            // Only SpecRelationType entries are considered, so an object type with the same name
            // is skipped.
            if (type instanceof SpecRelationType && name.equals(type.getLongName())) {
                return type.getIdentifier();
            }
        }
        return null;
    }

    /**
     * Makes sure the nested extension structure exists, reusing existing nodes where the written
     * DOM has them, and then adds module definitions and read-only attribute references. Each step
     * depends on the node returned by the step before it.
     */
    private void generateToolExtension(Document dom)
            throws XPathExpressionException {
        XPath xpath = createXPath();
        Node extensions = addExtensions(dom, xpath);
        Node extension = addExtension(dom, xpath, extensions);

        Node definition = addDefinition(dom, xpath, extension);
        addSpecifications(dom, xpath, extensions, definition);
        addReadOnlyAttributes(dom, xpath, extension);
    }



    /**
     * Finds or creates the READONLY-ATTRIBUTES element under the extension and adds a reference
     * for each new attribute not already listed.
     */
    private void addReadOnlyAttributes(@NotNull
                                               Document dom,
                                       @NotNull
                                               XPath xpath,
                                       @NotNull
                                               Node extension) throws XPathExpressionException {
        Node readOnlyAttributes =
                (Node) xpath.evaluate("doors:READONLY-ATTRIBUTES", extension, XPathConstants.NODE);
        if (readOnlyAttributes == null) {
            readOnlyAttributes = extension.appendChild(dom.createElementNS(DOORS_NS, "READONLY-ATTRIBUTES"));
        }

        // The text of every existing child element is collected first, so an identifier already
        // listed, for example from a loaded document's tool extensions, is not listed twice.
        Collection<String> existingReadOnly = new HashSet<String>();
        NodeList readOnlyNodes = readOnlyAttributes.getChildNodes();
        for (int i = 0; i < readOnlyNodes.getLength(); i++) {
            Node readOnlyNode = readOnlyNodes.item(i);
            if (readOnlyNode instanceof Element) {
                existingReadOnly.add(readOnlyNode.getTextContent());
            }
        }

        for (org.eclipse.rmf.reqif10.AttributeDefinition attribute : newAttributes) {
            addReadOnlyAttribute(dom, readOnlyAttributes, existingReadOnly, attribute);
        }
    }



    /**
     * Appends one REQIF_NS reference element whose text is the attribute identifier. The element
     * name comes from the attribute kind, so a real attribute gives ATTRIBUTE-DEFINITION-REAL-REF.
     */
    private void addReadOnlyAttribute(@NotNull
                                              Document dom,
                                      @NotNull
                                              Node readOnlyAttributes,
                                      @NotNull
                                              Collection<String> existingReadOnly,
                                      @NotNull
                                              org.eclipse.rmf.reqif10.AttributeDefinition attribute) {
        if (!existingReadOnly.contains(attribute.getIdentifier())) {
            String type;
            if (attribute instanceof AttributeDefinitionString) {
                type = "STRING";
            } else if (attribute instanceof AttributeDefinitionDate) {
                type = "DATE";
            } else if (attribute instanceof AttributeDefinitionXHTML) {
                type = "XHTML";
            } else if (attribute instanceof AttributeDefinitionEnumeration) {
                type = "ENUMERATION";
            } else if (attribute instanceof AttributeDefinitionReal) {
                type = "REAL";
            } else if (attribute instanceof AttributeDefinitionInteger) {
                type = "INTEGER";
            } else {
                // Only the six attribute kinds this handler creates are mapped. Any other kind
                // stops serialization.
                throw new UnsupportedOperationException("INTERNAL ERROR: Unsupported attribute type "
                        + attribute.getClass());
            }
            Node attributeRefNode = readOnlyAttributes.appendChild(dom.createElementNS(REQIF_NS,
                    "ATTRIBUTE-DEFINITION-" + type + "-REF"));
            attributeRefNode.setTextContent(attribute.getIdentifier());
        }
    }

    @NotNull
    private Node addExtensions(@NotNull
                                       Document dom,
                               @NotNull
                                       XPath xpath) throws XPathExpressionException {
        // The path is absolute from the document root. When no TOOL-EXTENSIONS node exists, one is
        // appended as the last child of the root element.
        Node extensions = (Node) xpath.evaluate("/reqif:REQ-IF/reqif:TOOL-EXTENSIONS", dom, XPathConstants.NODE);
        if (extensions == null) {
            extensions = dom.getDocumentElement().appendChild(dom.createElementNS(REQIF_NS, "TOOL-EXTENSIONS"));
        }
        return extensions;
    }

    @NotNull
    private Node addExtension(@NotNull
                                      Document dom,
                              @NotNull
                                      XPath xpath,
                              @NotNull
                                      Node extensions) throws XPathExpressionException {
        // The lookup is relative to TOOL-EXTENSIONS and returns the first matching child. A new
        // REQ-IF-TOOL-EXTENSION is appended only when there is none.
        Node extension =
                (Node) xpath.evaluate("reqif:REQ-IF-TOOL-EXTENSION", extensions, XPathConstants.NODE);
        if (extension == null) {
            extension = extensions.appendChild(dom.createElementNS(REQIF_NS,
                    "REQ-IF-TOOL-EXTENSION"));
        }
        return extension;
    }

    @NotNull
    private Node addDefinition(@NotNull
                                       Document dom,
                               @NotNull
                                       XPath xpath,
                               @NotNull
                                       Node extension) throws XPathExpressionException {
        Node definition = (Node) xpath.evaluate("doors:DOORS-RIF-DEFINITION", extension, XPathConstants.NODE);
        if (definition == null) {
            // A newly created definition gets an IDENTIFIER child carrying the ReqIF header
            // identifier. An existing definition is left as it is.
            definition = extension.appendChild(dom.createElementNS(DOORS_NS, "DOORS-RIF-DEFINITION"));
            definition.appendChild(dom.createElementNS(DOORS_NS, "IDENTIFIER")).setTextContent(
                    reqIf.getTheHeader().getIdentifier());
        }
        return definition;
    }

    private void addSpecifications(@NotNull
                                           Document dom,
                                   @NotNull
                                           XPath xpath,
                                   @NotNull
                                           Node extensions,
                                   @NotNull
                                           Node definition) throws XPathExpressionException {
        // Only the specifications created through this handler are checked here. When the query
        // finds no module definition for one of them, a new one is appended under the definition
        // node with the DDC_FULL_MODULE mode and a reference to the specification identifier.
        for (Specification specification : specifications) {
            Node moduleDefinition =
                    (Node) xpath.evaluate(
                            "reqif:REQ-IF-TOOL-EXTENSION/doors:MODULE-DEFINITION[SPECIFICATION-REF/text() = '"
                                    + specification.getIdentifier() + "']",
                            extensions,
                            XPathConstants.NODE);
            if (moduleDefinition == null) {
                moduleDefinition = definition.appendChild(dom.createElementNS(DOORS_NS, "MODULE-DEFINITION"));
                moduleDefinition.appendChild(dom.createElementNS(DOORS_NS,
                        "DDC-MODE")).setTextContent("DDC_FULL_MODULE");
                moduleDefinition.appendChild(dom.createElementNS(REQIF_NS,
                        "SPECIFICATION-REF")).setTextContent(specification.getIdentifier());
            }
        }
    }

    /**
     * Builds an XPath whose namespace context resolves only the "reqif" and "doors" prefixes used
     * in the queries above. The reverse lookups return null because evaluating a query only needs
     * prefix-to-URI resolution.
     */
    private XPath createXPath() {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public Iterator getPrefixes(String namespaceURI) {
                return null;
            }

            @Override
            public String getPrefix(String namespaceURI) {
                return null;
            }

            @Override
            public String getNamespaceURI(String prefix) {
                if ("reqif".equals(prefix)) {
                    return REQIF_NS;
                }
                if ("doors".equals(prefix)) {
                    return DOORS_NS;
                }
                return null;
            }
        });
        return xpath;
    }

    @NotNull
    private String generateUUID() {
        // The leading underscore makes the identifier a valid XML name even when the random UUID
        // text starts with a digit.
        return "_" + UUID.randomUUID().toString();
    }
}
