/*
 * Builds or edits a RIF 1.2 requirements-exchange model in memory and writes it out as a byte
 * stream. The constructor either creates a fresh RIF root with header and content, or loads an
 * existing document through DocumentLoader and recovers the shared datatypes this builder marked
 * by long name. In DOORS compatibility mode it also finds or creates a DOORS-RIF-DEFINITION block
 * inside the tool extensions. Callers create specifications (spec groups), work item types wrapped
 * in TypeBuilder, and relation types attached to an existing spec group, then call create() to
 * serialize. The inner builders share the outer builder's lazily filled datatype fields, so a
 * second request for the same kind reuses the stored definition instead of adding another.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif12;

import com.cydevia.core.util.UUID;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.proxy.reqif.internal.DocumentLoader;
import com.cydevia.synchronizer.proxy.reqif.internal.IDocumentBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.EStructuralFeatureImpl;
import org.eclipse.emf.ecore.util.BasicExtendedMetaData;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeDefinition;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeDefinitionComplex;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeDefinitionEnumeration;
import org.eclipse.rmf.rif12.ExchangeFile.AttributeDefinitionSimple;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinition;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionDate;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionDocument;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionEnumeration;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionInteger;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionReal;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionSimple;
import org.eclipse.rmf.rif12.ExchangeFile.DatatypeDefinitionString;
import org.eclipse.rmf.rif12.ExchangeFile.EnumValue;
import org.eclipse.rmf.rif12.ExchangeFile.ExchangeFileFactory;
import org.eclipse.rmf.rif12.ExchangeFile.RIF;
import org.eclipse.rmf.rif12.ExchangeFile.RIFContent;
import org.eclipse.rmf.rif12.ExchangeFile.RIFHeader;
import org.eclipse.rmf.rif12.ExchangeFile.RIFToolExtension;
import org.eclipse.rmf.rif12.ExchangeFile.RelationGroup;
import org.eclipse.rmf.rif12.ExchangeFile.SpecGroup;
import org.eclipse.rmf.rif12.ExchangeFile.SpecType;
import org.eclipse.rmf.rif12.resource.extensions.RifToolExtensionAny;
import org.eclipse.rmf.rif12.resource.extensions.RifToolExtensionAnyImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default document builder that supports reqif and doors variant.
 * <p>
 * RIF files have the following structure:
 * <ul>
 * <li>RIF. The root node. This one will be created with the builder.
 * <ul>
 * <li>RIFHeader</li>
 * <li>RIFContent. Another root node of the model.
 * It is accessible via {@code rif.getCoreContent()}.
 * <ul>
 * <li>DatatypeDefinition. Describe a polymorphism data type: double, string, ...</li>
 * <li>AttributeDefinition. Describes the attribute: name and data type that's it.</li>
 * <li>SpecType. Attributes, roles and options of a work item are defined here.</li>
 * <li>RelationType. Defines relation types between work items.</li>
 * <li>SpecGroup. Looks like some kind of category. The attributes of the working item are selected from
 * these categories when the working item is created.</li>
 * <li>SpecObject. Work items.</li>
 * <li>RelationGroup. A container that stores relations of certain types.</li>
 * <li>Relation. A relationship between two workitems.</li>
 * </ul>
 * </li>
 * </ul>
 * </li>
 * </ul>
 */
@SuppressWarnings("javadoc")
public class RifDocumentBuilder implements IDocumentBuilder {

    /**
     * Local element name of the DOORS block; findDoorsExtension matches it together with DOORS_NS,
     * and createDoorsExtension uses it when adding a new block.
     */
    private static final String DOORS_RIF_DEFINITION = "DOORS-RIF-DEFINITION";

    /**
     * Long names that mark datatypes this builder created; loadTypes matches on class and on these
     * exact names when reloading a document, so the same definitions are reused across edit
     * sessions.
     */
    private static final String TYPE_STRING = "cydevia_type_string";

    private static final String TYPE_DATE = "cydevia_type_date";

    private static final String TYPE_INTEGER = "cydevia_type_integer";

    private static final String TYPE_FLOAT = "cydevia_type_float";

    private static final String TYPE_RICH_TEXT = "cydevia_type_rich_text";

    private static final ExchangeFileFactory FACTORY = ExchangeFileFactory.eINSTANCE;

    /**
     * Namespace of every DOORS element placed under the tool extension; MODULE-DEFINITION,
     * DDC-MODE and IDENTIFIER are all created in it.
     */
    public static final String DOORS_NS = "http://www.ibm.com/rdm/doors/RIF/xmlns/1.0";

    @NotNull
    private final RIF rif;

    @NotNull
    private final RIFContent rifContent;

    /**
     * The five datatype fields below stay null until loadTypes finds a marked definition or an
     * initialize method in TypeBuilder creates one; both paths leave the definition in
     * rifContent's datatypes.
     */
    private DatatypeDefinitionSimple stringType;

    private DatatypeDefinitionSimple integerType;

    private DatatypeDefinitionSimple dateType;

    private DatatypeDefinitionSimple realType;

    private DatatypeDefinitionDocument documentType;

    private final boolean doorsCompatibilityMode;

    /**
     * Null when compatibility mode is off; createSpecification tests this field, not the flag, to
     * decide whether to write DOORS module definitions.
     */
    private final AnyType doorsExtension;

    /**
     * Wraps one SpecType and adds attribute definitions to it, while new datatypes go into the
     * outer builder's shared rifContent and fields.
     */
    private class TypeBuilder implements ITypeBuilder {

        private final SpecType specType;

        private TypeBuilder(@NotNull final SpecType type) {
            specType = type;
        }

        @Override
        @NotNull
        public String getId() {
            return specType.getIdentifier();
        }

        /**
         * Each call creates a separate enumeration datatype, even if enumerationName repeats, so
         * values added through the returned builder belong to this attribute's datatype only.
         */
        @Override
        @NotNull
        public IEnumerationAttributeBuilder addEnumerationAttribute(@NotNull final String name,
                @NotNull final String enumerationName, final boolean multi) {
            final DatatypeDefinitionEnumeration enumType = FACTORY.createDatatypeDefinitionEnumeration();
            enumType.setLongName(enumerationName);
            rifContent.getDatatypes().add(enumType);

            final AttributeDefinitionEnumeration enumAttribute =
                    FACTORY.createAttributeDefinitionEnumeration();
            enumAttribute.setMultiValued(multi);
            enumAttribute.setType(enumType);
            enumAttribute.setLongName(name);
            specType.getSpecAttributes().add(enumAttribute);
            return new EnumerationAttributeBuilder(enumAttribute);
        }

        /**
         * The names rich-text, comment and teststeps map to the shared embedded document datatype;
         * every other name goes through findSimpleDataType, which throws for unknown names before
         * anything is added to the spec type. The returned value is the identifier read from the
         * attribute after it has been added.
         */
        @Override
        @NotNull
        public String addAttribute(@NotNull final String name, @NotNull final String type) {
            final AttributeDefinition attribute;
            if ("rich-text".equals(type) || "comment".equals(type) || "teststeps".equals(type)) {
                initializeDocumentType();
                final AttributeDefinitionComplex attributeDefinitionComplex =
                        FACTORY.createAttributeDefinitionComplex();
                attributeDefinitionComplex.setType(documentType);
                attribute = attributeDefinitionComplex;
            } else {
                final AttributeDefinitionSimple attributeDefinitionSimple =
                        FACTORY.createAttributeDefinitionSimple();
                attributeDefinitionSimple.setLongName(name);
                final DatatypeDefinitionSimple datatypeSimple = findSimpleDataType(type);
                attributeDefinitionSimple.setType(datatypeSimple);
                attribute = attributeDefinitionSimple;
            }
            attribute.setLongName(name);
            specType.getSpecAttributes().add(attribute);
            return attribute.getIdentifier();
        }

        /**
         * Maps a type name to a shared simple datatype, creating it on first use. For example
         * "user" and "text" both resolve to the string type, "date-time" to the date type; a name
         * such as "boolean" throws SynchronizationException.
         */
        @NotNull
        private DatatypeDefinitionSimple findSimpleDataType(@NotNull String type) {
            DatatypeDefinitionSimple datatypeSimple;
            if ("string".equals(type) || "user".equals(type) || "text".equals(type)) {
                initializeStringType();
                datatypeSimple = stringType;
            } else if ("date".equals(type) || "date-time".equals(type)) {
                initializeDateType();
                datatypeSimple = dateType;
            } else if ("integer".equals(type)) {
                initializeIntegerType();
                datatypeSimple = integerType;
            } else if ("float".equals(type)) {
                initializeRealType();
                datatypeSimple = realType;
            } else {
                throw new SynchronizationException("Unsupported type: " + type);
            }
            return datatypeSimple;
        }

        /**
         * The initialize methods share one pattern: create only when the field is null, give it
         * the marker long name so loadTypes can recognize it later, and add it to the content's
         * datatypes once.
         */
        private void initializeIntegerType() {
            if (integerType == null) {
                integerType = FACTORY.createDatatypeDefinitionInteger();
                integerType.setLongName(TYPE_INTEGER);
                rifContent.getDatatypes().add(integerType);
            }
        }

        private void initializeRealType() {
            if (realType == null) {
                realType = FACTORY.createDatatypeDefinitionReal();
                realType.setLongName(TYPE_FLOAT);
                rifContent.getDatatypes().add(realType);
            }
        }

        private void initializeDateType() {
            if (dateType == null) {
                dateType = FACTORY.createDatatypeDefinitionDate();
                dateType.setLongName(TYPE_DATE);
                rifContent.getDatatypes().add(dateType);
            }
        }

        private void initializeStringType() {
            if (stringType == null) {
                stringType = FACTORY.createDatatypeDefinitionString();
                stringType.setLongName(TYPE_STRING);
                rifContent.getDatatypes().add(stringType);
            }
        }

        private void initializeDocumentType() {
            if (documentType == null) {
                documentType = FACTORY.createDatatypeDefinitionDocument();
                documentType.setLongName(TYPE_RICH_TEXT);
                // The rich-text datatype is flagged as embedded, unlike the simple datatypes.
                documentType.setEmbedded(true);
                rifContent.getDatatypes().add(documentType);
            }
        }

        /**
         * Only two fixed identifiers are recognized; any other id returns false. An id that
         * already exists on this spec type also returns false, so repeated calls add nothing
         * twice. Unlike addAttribute, the identifier is set explicitly to the given id. DOORS mode
         * uses DOORS heading and text labels, otherwise localized work item labels.
         */
        @Override
        public boolean addDefaultAttribute(@NotNull String id) {
            boolean added = false;
            if (id.equals("cydevia_attribute_title") && !checkExists(id)) {
                final AttributeDefinitionSimple title = FACTORY.createAttributeDefinitionSimple();
                title.setIdentifier(id);
                title.setLongName(
                        doorsCompatibilityMode ? "Object Heading" : Localization.getString("field.WorkItem.title.label"));
                title.setType(findSimpleDataType("string"));
                specType.getSpecAttributes().add(title);
                added = true;
            } else if (id.equals("cydevia_attribute_description") && !checkExists(id)) {
                final AttributeDefinitionComplex description = FACTORY.createAttributeDefinitionComplex();
                description.setIdentifier(id);
                description.setLongName(
                        doorsCompatibilityMode ? "Object Text" : Localization.getString("field.WorkItem.description.label"));
                initializeDocumentType();
                description.setType(documentType);
                specType.getSpecAttributes().add(description);
                added = true;
            }
            return added;
        }

        /**
         * Linear scan over this spec type's attributes only; identifiers on other spec types are
         * not checked.
         */
        private boolean checkExists(@NotNull final String attributeId) {
            for (AttributeDefinition attributeDefinition : specType.getSpecAttributes()) {
                if (attributeId.equals(attributeDefinition.getIdentifier())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns null when no attribute has this identifier or when the match is not an
         * enumeration attribute; each successful call wraps the same model object in a new
         * builder.
         */
        @Override
        @Nullable
        public IEnumerationAttributeBuilder getEnumerationAttribute(@NotNull String reqIfId) {
            final EList<AttributeDefinition> specAttributes = specType.getSpecAttributes();
            for (AttributeDefinition attributeDefinition : specAttributes) {
                if (attributeDefinition instanceof AttributeDefinitionEnumeration
                        && reqIfId.equals(attributeDefinition.getIdentifier())) {
                    return new EnumerationAttributeBuilder((AttributeDefinitionEnumeration) attributeDefinition);
                }
            }
            return null;
        }
    }

    /**
     * Adds values to the datatype of one enumeration attribute, whether created here or found in a
     * loaded document.
     */
    private class EnumerationAttributeBuilder implements IEnumerationAttributeBuilder {
        @NotNull
        private final AttributeDefinitionEnumeration enumAttribute;

        private EnumerationAttributeBuilder(AttributeDefinitionEnumeration enumAttribute) {
            this.enumAttribute = enumAttribute;
        }

        @NotNull
        @Override
        public String getId() {
            return enumAttribute.getIdentifier();
        }

        /**
         * Names are not checked for duplicates, so adding the same name twice adds two enum values
         * with separate identifiers.
         */
        @Override
        public String addValue(@NotNull String name) {
            final EnumValue value = FACTORY.createEnumValue();
            value.setLongName(name);

            enumAttribute.getType().getSpecifiedValues().add(value);

            return value.getIdentifier();
        }
    }

    /**
     * demandFeature returns the feature for a namespace and element name, creating it on first
     * request, so the DOORS elements written below share features across calls.
     */
    @NotNull
    private final ExtendedMetaData extendedMetaData = new BasicExtendedMetaData();

    /**
     * Creates builder and initializes it with data or creates an empty one so that
     * it can be mutated and then serialized back to the stream.
     *
     * @param content
     *            string stream to deserialize.
     * @param doorsCompatibilityMode
     *            use doors compatibility mode
     */
    public RifDocumentBuilder(@Nullable final InputStream content, final boolean doorsCompatibilityMode) {
        // The flag is stored before the branches because the DOORS extension step at the end
        // depends on it and on whether content was null.
        this.doorsCompatibilityMode = doorsCompatibilityMode;
        if (content == null) {
            rif = FACTORY.createRIF();

            // rifContent is read back from rif after the content is attached, so both fields refer
            // to the same node.
            rif.setCoreContent(FACTORY.createRIFContent());

            RIFHeader header = FACTORY.createRIFHeader();
            header.setSourceToolId("Cydevia");
            rif.setHeader(header);

            rifContent = rif.getCoreContent();
        } else {
            rif = DocumentLoader.loadRifDocument(content);

            rifContent = rif.getCoreContent();

            // Must run before any type building, otherwise the initialize methods would add second
            // datatypes with the same marker names.
            loadTypes();
        }

        if (doorsCompatibilityMode) {
            this.doorsExtension = loadDoorsExtension(content == null);
        } else {
            this.doorsExtension = null;
        }
    }

    /**
     * Three cases: a new document always gets a fresh extension; a loaded document without tool
     * extensions gets one created and attached; a loaded document with tool extensions is searched
     * and only extended when no DOORS block is present.
     */
    @NotNull
    private AnyType loadDoorsExtension(boolean isNew) {
        AnyType doorsExtension;
        if (isNew) {
            RifToolExtensionAny toolExtension = new RifToolExtensionAnyImpl();
            doorsExtension = createDoorsExtension(toolExtension);
            rif.setToolExtensions((RIFToolExtension) toolExtension);
        } else {
            // The cast expects the loader to have produced a RifToolExtensionAny for the tool
            // extension element.
            RifToolExtensionAny toolExtensionAny = (RifToolExtensionAny) rif.getToolExtensions();
            if (toolExtensionAny == null) {
                RifToolExtensionAny toolExtension = new RifToolExtensionAnyImpl();
                doorsExtension = createDoorsExtension(toolExtension);
                rif.setToolExtensions((RIFToolExtension) toolExtension);
            } else {
                doorsExtension = loadDoorsExtension(toolExtensionAny);
            }
        }

        return doorsExtension;
    }

    /**
     * Reuses an existing DOORS block when found, otherwise appends a new one to the same tool
     * extension.
     */
    private AnyType loadDoorsExtension(@NotNull RifToolExtensionAny toolExtensionAny) {

        AnyType findDoorsExtension = findDoorsExtension(toolExtensionAny);
        if (findDoorsExtension == null) {
            return createDoorsExtension(toolExtensionAny);
        }

        return findDoorsExtension;

    }

    /**
     * Only features that are EStructuralFeatureImpl carry the extended metadata checked here; the
     * first entry matching both namespace and name whose value is an AnyType is returned, else
     * null.
     */
    @Nullable
    private AnyType findDoorsExtension(@NotNull RifToolExtensionAny toolExtensionAny) {
        for (FeatureMap.Entry entry : toolExtensionAny.getAny()) {
            final EStructuralFeature feature = entry.getEStructuralFeature();
            if (feature instanceof EStructuralFeatureImpl) {
                final EStructuralFeatureImpl structuralFeatureImpl = (EStructuralFeatureImpl) feature;
                final BasicExtendedMetaData.EStructuralFeatureExtendedMetaData metadata =
                        structuralFeatureImpl.getExtendedMetaData();
                if (DOORS_NS.equals(metadata.getNamespace()) &&
                        DOORS_RIF_DEFINITION.equals(metadata.getName())) {
                    // if ::node:RIF-TOOL-EXTENSION/::node:any/doors:DOORS-RIF-DEFINITION
                    final Object value = entry.getValue();
                    if (value instanceof AnyType) {
                        return (AnyType) value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each created block gets a new UUID as its identifier text, so two builders never share a
     * generated DOORS identifier.
     */
    private AnyType createDoorsExtension(@NotNull RifToolExtensionAny toolExtension) {
        // <rif:RIF-TOOL-EXTENSION>
        // <rif:any>
        // <doors:DOORS-RIF-DEFINITION>
        // <doors:IDENTIFIER>$uuid</doors:IDENTIFIER>
        // </doors:DOORS-RIF-DEFINITION>
        // </rif:any>
        // </rif:RIF-TOOL-EXTENSION>

        AnyType identifier = DocumentLoader.XML_TYPE_FACTORY.createAnyType();

        // set the value of the <doors:IDENTIFIER>
        identifier.getMixed().add(FeatureMapUtil.createTextEntry(UUID.nextUUID()));

        // create extension
        AnyType doorsExtension = DocumentLoader.XML_TYPE_FACTORY.createAnyType();

        // add the <doors:IDENTIFIER> to "rif":"RIF-TOOL-EXTENSION" -> doors extension
        doorsExtension.getAny().add(extendedMetaData.demandFeature(DOORS_NS, "IDENTIFIER", true),
                identifier);

        // add the extension to "rif":"RIF-TOOL-EXTENSION"
        toolExtension.getAny().add(extendedMetaData.demandFeature(DOORS_NS,
                DOORS_RIF_DEFINITION, true), doorsExtension);

        return doorsExtension;
    }

    /**
     * A datatype is adopted only when both its class and its marker long name match; other
     * datatypes are left alone. If several match the same kind, the last one in list order wins.
     */
    private void loadTypes() {
        for (DatatypeDefinition datatypeDefinition : rifContent.getDatatypes()) {
            if (datatypeDefinition instanceof DatatypeDefinitionString &&
                    TYPE_STRING.equals(datatypeDefinition.getLongName())) {

                stringType = (DatatypeDefinitionString) datatypeDefinition;

            } else if (datatypeDefinition instanceof DatatypeDefinitionInteger &&
                    TYPE_INTEGER.equals(datatypeDefinition.getLongName())) {

                integerType = (DatatypeDefinitionInteger) datatypeDefinition;

            } else if (datatypeDefinition instanceof DatatypeDefinitionReal &&
                    TYPE_FLOAT.equals(datatypeDefinition.getLongName())) {

                realType = (DatatypeDefinitionReal) datatypeDefinition;

            } else if (datatypeDefinition instanceof DatatypeDefinitionDate &&
                    TYPE_DATE.equals(datatypeDefinition.getLongName())) {

                dateType = (DatatypeDefinitionDate) datatypeDefinition;

            } else if (datatypeDefinition instanceof DatatypeDefinitionDocument &&
                    TYPE_RICH_TEXT.equals(datatypeDefinition.getLongName())) {

                documentType = (DatatypeDefinitionDocument) datatypeDefinition;

            }
        }
    }

    /**
     * Adds a spec group plus an empty hierarchy root and returns the group's identifier. In DOORS
     * mode each call also appends a MODULE-DEFINITION that refers to the new group by identifier
     * with DDC_FULL_MODULE mode.
     */
    @Override
    @NotNull
    public String createSpecification(@NotNull final String name) {
        final SpecGroup specGroup = FACTORY.createSpecGroup();
        specGroup.setLongName(name);

        rifContent.getSpecGroups().add(specGroup);

        rifContent.getSpecHierarchyRoots().add(FACTORY.createSpecHierarchyRoot());

        if (doorsExtension != null) {
            //         <doors:MODULE-DEFINITION>
            //         <doors:DDC-MODE>DDC_FULL_MODULE</doors:DDC-MODE>
            //         <rif:SPEC-GROUP-REF>$specGroupId</rif:SPEC-GROUP-REF>
            //         </doors:MODULE-DEFINITION>

            // set the value of the <doors:DDC-MODE>
            AnyType ddcMode = DocumentLoader.XML_TYPE_FACTORY.createAnyType();
            ddcMode.getMixed().add(FeatureMapUtil.createTextEntry("DDC_FULL_MODULE"));

            AnyType specGroupRef = DocumentLoader.XML_TYPE_FACTORY.createAnyType();
            specGroupRef.getMixed().add(FeatureMapUtil.createTextEntry(specGroup.getIdentifier()));

            AnyType moduleDefinition = DocumentLoader.XML_TYPE_FACTORY.createAnyType();

            // add the <doors:DDC-MODE> and <rif:SPEC-GROUP-REF> to <doors:MODULE-DEFINITION>
            moduleDefinition.getAny().add(extendedMetaData.demandFeature(DOORS_NS,
                    "DDC-MODE", true), ddcMode);
            // The group reference is created in the RIF namespace rather than DOORS_NS, matching
            // the rif prefix shown in the sketch above.
            moduleDefinition.getAny().add(extendedMetaData.demandFeature("http://automotive-his.de/200807/rif",
                    "SPEC-GROUP-REF", true), specGroupRef);

            doorsExtension.getAny().add(extendedMetaData.demandFeature(DOORS_NS,
                    "MODULE-DEFINITION", true), moduleDefinition);
        }
        return specGroup.getIdentifier();
    }

    /**
     * Adds a new spec type named as given and returns a builder over it; duplicate names are not
     * checked.
     */
    @Override
    @NotNull
    public ITypeBuilder createType(@NotNull final String name) {
        final SpecType specType = FACTORY.createSpecType();
        specType.setLongName(name);

        rifContent.getSpecTypes().add(specType);

        return new TypeBuilder(specType);
    }

    /**
     * Returns null when no spec type has this identifier; a found type is wrapped in a new builder
     * each call.
     */
    @Override
    @Nullable
    public ITypeBuilder getType(@NotNull String reqIfId) {
        final EList<SpecType> specTypes = rifContent.getSpecTypes();
        for (SpecType specType : specTypes) {
            if (reqIfId.equals(specType.getIdentifier())) {
                return new TypeBuilder(specType);
            }
        }
        return null;
    }

    /**
     * A relation type is stored as an ordinary SpecType in the same list as work item types; a
     * relation group of the same name links it to the spec group. specificationId must come from
     * an earlier createSpecification or a loaded group, otherwise findSpecGroup throws.
     */
    @Override
    @NotNull
    public String createRelationType(@NotNull final String name, @NotNull final String specificationId) {
        final SpecType relationType = FACTORY.createSpecType();
        relationType.setLongName(name);
        rifContent.getSpecTypes().add(relationType);

        final RelationGroup relationGroup = FACTORY.createRelationGroup();
        relationGroup.setLongName(name);
        relationGroup.setRelationType(relationType);

        findSpecGroup(specificationId).getRelationGroups().add(relationGroup);

        return relationType.getIdentifier();
    }

    /**
     * Throws SynchronizationException rather than returning null, so every caller can rely on a
     * non-null group.
     */
    @NotNull
    private SpecGroup findSpecGroup(@NotNull final String specificationId) {
        for (SpecGroup specGroup : rifContent.getSpecGroups()) {
            if (specificationId.equals(specGroup.getIdentifier())) {
                return specGroup;
            }
        }
        throw new SynchronizationException("SpecGroup " + specificationId + " not found.");
    }

    /**
     * Serializes the whole current model into memory and returns a new stream over those bytes;
     * calling it again reflects later changes.
     */
    @Override
    @NotNull
    public InputStream create() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        DocumentLoader.writeRifTo(rif, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Throws if the spec group is unknown, and returns null if no relation group in it matches.
     * The name is compared with the relation type's long name, or with the group's long name when
     * the type name is null or empty; for example a type with no long name inside a group named
     * "Parent" matches "Parent". The first match's relation type identifier is returned.
     */
    @Override
    @Nullable
    public String getRelationTypeByName(@NotNull final String name, @NotNull final String specificationId) {
        final SpecGroup specGroup = findSpecGroup(specificationId);
        for (RelationGroup relationGroup : specGroup.getRelationGroups()) {

            String match = relationGroup.getRelationType().getLongName();
            if (match == null || match.isEmpty()) {
                match = relationGroup.getLongName();
            }

            if (name.equals(match)) {
                return relationGroup.getRelationType().getIdentifier();
            }
        }
        return null;
    }

}
