/*
 * Builds or extends an in-memory RIF 1.1a exchange-file model and serializes it to a byte stream.
 * The constructor either creates a fresh root with fixed header values or loads one from a stream,
 * then recovers the shared datatypes by class and long name. Callers create specifications, spec
 * types and relation types on the builder. TypeBuilder adds attributes to one spec type, and
 * EnumerationAttributeBuilder appends values to one enumeration attribute; both write straight
 * into the root model. The five datatype fields are shared state: each is created lazily at most
 * once per builder and reused by every TypeBuilder. create() can be called at any point and writes
 * out everything added so far.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif11a;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.proxy.reqif.internal.DocumentLoader;
import com.cydevia.synchronizer.proxy.reqif.internal.IDocumentBuilder;
import com.cydevia.synchronizer.proxy.reqif.internal.XmlCalendarHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.rmf.rif11.EA_AUTOSARM2_Types_Package.DatatypeDefinitionDateFormatEnum;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeDefinition;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeDefinitionComplex;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeDefinitionEnumeration;
import org.eclipse.rmf.rif11.ExchangeFile.AttributeDefinitionSimple;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinition;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionDate;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionDocument;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionEnumeration;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionInteger;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionReal;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionSimple;
import org.eclipse.rmf.rif11.ExchangeFile.DatatypeDefinitionString;
import org.eclipse.rmf.rif11.ExchangeFile.EmbeddedValue;
import org.eclipse.rmf.rif11.ExchangeFile.EnumValue;
import org.eclipse.rmf.rif11.ExchangeFile.ExchangeFileFactory;
import org.eclipse.rmf.rif11.ExchangeFile.RIF;
import org.eclipse.rmf.rif11.ExchangeFile.RelationGroup;
import org.eclipse.rmf.rif11.ExchangeFile.SpecGroup;
import org.eclipse.rmf.rif11.ExchangeFile.SpecHierarchyRoot;
import org.eclipse.rmf.rif11.ExchangeFile.SpecType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Rif11aDocumentBuilder implements IDocumentBuilder {

    /**
     * Long names that mark the shared datatypes. loadTypes matches on them and the initialize
     * methods assign them, so they must stay identical, or a reloaded document gets a second copy
     * of each datatype.
     */
    private static final String TYPE_STRING = "cydevia_type_string";
    private static final String TYPE_DATE = "cydevia_type_date";
    private static final String TYPE_INTEGER = "cydevia_type_integer";
    private static final String TYPE_FLOAT = "cydevia_type_float";
    private static final String TYPE_RICH_TEXT = "cydevia_type_rich_text";

    /**
     * EMF factory singleton used to create every model element in this class and its inner
     * builders.
     */
    private static final ExchangeFileFactory FACTORY = ExchangeFileFactory.eINSTANCE;

    public static final String DOORS_NS = "http://www.ibm.com/rdm/doors/RIF/xmlns/1.0";

    /**
     * Root of the model, assigned once in the constructor. Every element the builders create is
     * added somewhere beneath it.
     */
    @NotNull
    private final RIF rif;

    /**
     * Shared datatypes. Each stays null until loadTypes finds it in a loaded document or an
     * initialize method in TypeBuilder creates it on first use. After that, all attributes of the
     * matching kind point at the same instance.
     */
    private DatatypeDefinitionString stringType;
    private DatatypeDefinitionSimple integerType;
    private DatatypeDefinitionDate dateType;
    private DatatypeDefinitionSimple realType;
    private DatatypeDefinitionDocument documentType;
    /**
     * Chooses which localization keys addDefaultAttribute uses for the long names of the default
     * title and description attributes.
     */
    private final boolean doorsCompatibilityMode;

    /**
     * A null stream starts a new document with a random UUID identifier, version "1.1a", a
     * single-space title and the current time as creation time. A non-null stream is parsed by
     * DocumentLoader, and loadTypes must follow so that later attributes reuse the datatypes
     * already in the file rather than adding duplicates.
     */
    public Rif11aDocumentBuilder(@Nullable final InputStream content, boolean doorsCompatibilityMode) {
        this.doorsCompatibilityMode = doorsCompatibilityMode;
        if (content == null) {
            this.rif = FACTORY.createRIF();
            this.rif.setSourceToolId("Cydevia");
            this.rif.setAuthor("cydevia_author");
            this.rif.setTitle(" ");
            this.rif.setVersion("1.1a");
            this.rif.setIdentifier(EcoreUtil.generateUUID());
            this.rif.setCreationTime(XmlCalendarHelper.now());
        } else {
            this.rif = DocumentLoader.loadRif11aDocument(content);
            loadTypes();
        }
    }

    /**
     * A datatype is taken only when both its class and its long name match; if several match, the
     * last one in the list wins. A datatype with a matching name but another class is ignored, so
     * its field stays null and a new datatype is created on first use.
     */
    private void loadTypes() {
        for (DatatypeDefinition datatypeDefinition : this.rif.getDatatypes()) {
            if (datatypeDefinition instanceof DatatypeDefinitionString
                    && TYPE_STRING.equals(datatypeDefinition.getLongName())) {
                this.stringType = (DatatypeDefinitionString) datatypeDefinition;
            } else if (datatypeDefinition instanceof DatatypeDefinitionInteger
                    && TYPE_INTEGER.equals(datatypeDefinition.getLongName())) {
                this.integerType = (DatatypeDefinitionInteger) datatypeDefinition;
            } else if (datatypeDefinition instanceof DatatypeDefinitionReal
                    && TYPE_FLOAT.equals(datatypeDefinition.getLongName())) {
                this.realType = (DatatypeDefinitionReal) datatypeDefinition;
            } else if (datatypeDefinition instanceof DatatypeDefinitionDate
                    && TYPE_DATE.equals(datatypeDefinition.getLongName())) {
                this.dateType = (DatatypeDefinitionDate) datatypeDefinition;
            } else if (datatypeDefinition instanceof DatatypeDefinitionDocument
                    && TYPE_RICH_TEXT.equals(datatypeDefinition.getLongName())) {
                this.documentType = (DatatypeDefinitionDocument) datatypeDefinition;
            }
        }
    }

    @Override
    @NotNull
    public String createSpecification(@NotNull final String name) {
        final SpecGroup specGroup = FACTORY.createSpecGroup();
        specGroup.setLongName(name);
        specGroup.setDesc(name + "_desc");
        specGroup.setLastChange(XmlCalendarHelper.now());
        // The cast holds because createType always returns a TypeBuilder. It is needed because
        // getType is declared only on TypeBuilder, not on ITypeBuilder.
        TypeBuilder typeBuilder = (TypeBuilder) createType(name + "_document_type");
        final SpecType documentType = typeBuilder.getType();
        typeBuilder = (TypeBuilder) createType(name + "_hierarchy_type");
        final SpecType hierarchyType = typeBuilder.getType();
        this.rif.getSpecTypes().add(documentType);
        this.rif.getSpecTypes().add(hierarchyType);
        specGroup.setType(documentType);
        this.rif.getSpecGroups().add(specGroup);

        final SpecHierarchyRoot specHierarchyRoot = FACTORY.createSpecHierarchyRoot();
        specHierarchyRoot.setDesc("cydevia_spec_hierarchy_root_desc");
        specHierarchyRoot.setLongName(name + "_hierarchy_root");
        specHierarchyRoot.setLastChange(XmlCalendarHelper.now());
        specHierarchyRoot.setType(hierarchyType);
        this.rif.getSpecHierarchyRoots().add(specHierarchyRoot);
        return specGroup.getIdentifier();
    }

    @Override
    @NotNull
    public ITypeBuilder createType(@NotNull final String name) {
        final SpecType specType = FACTORY.createSpecType();
        specType.setLongName(name);
        specType.setDesc(name + "_desc");
        specType.setLastChange(XmlCalendarHelper.now());
        this.rif.getSpecTypes().add(specType);

        return new TypeBuilder(specType);
    }

    @Override
    @Nullable
    public ITypeBuilder getType(@NotNull final String reqIfId) {
        final EList<SpecType> specTypes = this.rif.getSpecTypes();
        for (final SpecType specType : specTypes) {
            if (reqIfId.equals(specType.getIdentifier())) {
                return new TypeBuilder(specType);
            }
        }
        return null;
    }

    @NotNull
    @Override
    public String createRelationType(@NotNull final String name, @NotNull final String specificationId) {
        final SpecType relationType = FACTORY.createSpecType();
        relationType.setLongName(name);
        relationType.setLastChange(XmlCalendarHelper.now());
        this.rif.getSpecTypes().add(relationType);

        final RelationGroup relationGroup = FACTORY.createRelationGroup();
        relationGroup.setLongName(name);
        relationGroup.setRelationType(relationType);
        relationGroup.setDesc(name + "_desc");
        relationGroup.setLastChange(XmlCalendarHelper.now());
        findSpecGroup(specificationId).getRelationGroups().add(relationGroup);
        relationGroup.setTargetGroup(findSpecGroup(specificationId));
        return relationType.getIdentifier();
    }

    @NotNull
    private SpecGroup findSpecGroup(@NotNull final String specificationId) {
        for (final SpecGroup specGroup : this.rif.getSpecGroups()) {
            if (specificationId.equals(specGroup.getIdentifier())) {
                return specGroup;
            }
        }
        throw new SynchronizationException("SpecGroup " + specificationId + " not found.");
    }

    @NotNull
    @Override
    public InputStream create() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        DocumentLoader.writeRif11aTo(this.rif, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    @Nullable
    public String getRelationTypeByName(@NotNull final String name, @NotNull final String specificationId) {
        for (final RelationGroup relationGroup : findSpecGroup(specificationId).getRelationGroups()) {
            String relationLongName = relationGroup.getRelationType().getLongName();
            if (relationLongName == null || relationLongName.isEmpty()) {
                relationLongName = relationGroup.getLongName();
            }
            if (name.equals(relationLongName)) {
                return relationGroup.getRelationType().getIdentifier();
            }
        }
        return null;
    }

    /**
     * Wraps one SpecType and reads and writes the outer builder's datatype fields. As a result,
     * every TypeBuilder of one document shares the same string, date, integer, real and document
     * datatypes.
     */
    private class TypeBuilder implements ITypeBuilder {

        private final SpecType specType;

        private TypeBuilder(@NotNull final SpecType specType) {
            this.specType = specType;
        }

        @NotNull
        @Override
        public String getId() {
            return this.specType.getIdentifier();
        }

        @NotNull
        @Override
        public IEnumerationAttributeBuilder addEnumerationAttribute(@NotNull final String name,
                @NotNull final String enumerationName, final boolean multi) {
            final DatatypeDefinitionEnumeration enumType = FACTORY.createDatatypeDefinitionEnumeration();
            enumType.setLongName(enumerationName);
            enumType.setDesc(enumerationName + "_desc");
            enumType.setLastChange(XmlCalendarHelper.now());
            Rif11aDocumentBuilder.this.rif.getDatatypes().add(enumType);

            final AttributeDefinitionEnumeration enumAttribute = FACTORY.createAttributeDefinitionEnumeration();
            enumAttribute.setMultiValued(multi);
            enumAttribute.setType(enumType);
            enumAttribute.setLongName(name);
            enumAttribute.setDesc(name + "_desc");
            enumAttribute.setLastChange(XmlCalendarHelper.now());

            this.specType.getSpecAttributes().add(enumAttribute);
            return new EnumerationAttributeBuilder(enumAttribute);
        }

        @NotNull
        @Override
        public String addAttribute(@NotNull final String name, @NotNull final String type) {
            AttributeDefinition attribute;
            if ("rich-text".equals(type) || "comment".equals(type) || "teststeps".equals(type)) {
                initializeDocumentType();
                final AttributeDefinitionComplex attributeDefinitionComplex = FACTORY
                        .createAttributeDefinitionComplex();
                attributeDefinitionComplex.setType(documentType);
                attributeDefinitionComplex.setDesc(name + "_desc");
                attributeDefinitionComplex.setLastChange(XmlCalendarHelper.now());
                attributeDefinitionComplex.setLongName(name);
                attribute = attributeDefinitionComplex;
            } else {
                final AttributeDefinitionSimple attributeDefinitionSimple = FACTORY.createAttributeDefinitionSimple();
                attributeDefinitionSimple.setLongName(name);
                final DatatypeDefinitionSimple datatypeSimple = findSimpleDataType(type);
                attributeDefinitionSimple.setType(datatypeSimple);
                attributeDefinitionSimple.setDesc(name + "_desc");
                attributeDefinitionSimple.setLastChange(XmlCalendarHelper.now());
                attribute = attributeDefinitionSimple;
            }
            // These assignments apply to whichever branch was taken, so both kinds of attribute
            // end up with the same long name, description and timestamp.
            attribute.setLongName(name);
            attribute.setDesc(name + "_desc");
            attribute.setLastChange(XmlCalendarHelper.now());
            // The attribute is appended only after its datatype has been resolved. An unsupported
            // type therefore throws before the spec type changes, and before any shared datatype
            // is created.
            this.specType.getSpecAttributes().add(attribute);
            return attribute.getIdentifier();
        }

        @NotNull
        private DatatypeDefinitionSimple findSimpleDataType(@NotNull final String type) {
            final DatatypeDefinitionSimple dataType;
            if ("string".equals(type) || "user".equals(type) || "text".equals(type)) {
                this.initializeStringType();
                dataType = Rif11aDocumentBuilder.this.stringType;
            } else if ("date".equals(type) || "date-time".equals(type)) {
                this.initializeDateType();
                dataType = Rif11aDocumentBuilder.this.dateType;
            } else if ("integer".equals(type)) {
                this.initializeIntegerType();
                dataType = Rif11aDocumentBuilder.this.integerType;
            } else if ("float".equals(type)) {
                this.initializeRealType();
                dataType = Rif11aDocumentBuilder.this.realType;
            } else {
                throw new SynchronizationException("Unsupported type: " + type);
            }
            return dataType;
        }

        /**
         * Create-once initializer. The first caller creates the datatype, stores it in the outer
         * field and appends it to the model's datatypes, and every later call reuses it. The same
         * pattern holds for the real, date, string and document initializers below.
         */
        private void initializeIntegerType() {
            if (Rif11aDocumentBuilder.this.integerType == null) {
                Rif11aDocumentBuilder.this.integerType = FACTORY.createDatatypeDefinitionInteger();
                Rif11aDocumentBuilder.this.integerType.setLongName(TYPE_INTEGER);
                Rif11aDocumentBuilder.this.integerType.setDesc(TYPE_INTEGER + "_desc");
                Rif11aDocumentBuilder.this.integerType.setLastChange(XmlCalendarHelper.now());
                Rif11aDocumentBuilder.this.rif.getDatatypes().add(Rif11aDocumentBuilder.this.integerType);
            }
        }

        private void initializeRealType() {
            if (Rif11aDocumentBuilder.this.realType == null) {
                Rif11aDocumentBuilder.this.realType = FACTORY.createDatatypeDefinitionReal();
                Rif11aDocumentBuilder.this.realType.setLongName(TYPE_FLOAT);
                Rif11aDocumentBuilder.this.realType.setDesc(TYPE_FLOAT + "_desc");
                Rif11aDocumentBuilder.this.realType.setLastChange(XmlCalendarHelper.now());
                Rif11aDocumentBuilder.this.rif.getDatatypes().add(Rif11aDocumentBuilder.this.realType);
            }
        }

        private void initializeDateType() {
            if (Rif11aDocumentBuilder.this.dateType == null) {
                Rif11aDocumentBuilder.this.dateType = FACTORY.createDatatypeDefinitionDate();
                Rif11aDocumentBuilder.this.dateType.setLongName(TYPE_DATE);
                Rif11aDocumentBuilder.this.dateType.setDesc(TYPE_DATE + "_desc");
                Rif11aDocumentBuilder.this.dateType.setLastChange(XmlCalendarHelper.now());
                // Dates use the W3C format, so any "date" or "date-time" attribute is written in
                // that form.
                Rif11aDocumentBuilder.this.dateType.setFormat(DatatypeDefinitionDateFormatEnum.W3C);
                Rif11aDocumentBuilder.this.rif.getDatatypes().add(Rif11aDocumentBuilder.this.dateType);
            }
        }

        private void initializeStringType() {
            if (Rif11aDocumentBuilder.this.stringType == null) {
                Rif11aDocumentBuilder.this.stringType = FACTORY.createDatatypeDefinitionString();
                Rif11aDocumentBuilder.this.stringType.setLongName(TYPE_STRING);
                Rif11aDocumentBuilder.this.stringType.setDesc(TYPE_STRING + "_desc");
                Rif11aDocumentBuilder.this.stringType.setLastChange(XmlCalendarHelper.now());
                // Sets the maximum string length to Integer.MAX_VALUE, which is 2147483647.
                Rif11aDocumentBuilder.this.stringType.setMaxLength(BigInteger.valueOf(Integer.MAX_VALUE));
                Rif11aDocumentBuilder.this.rif.getDatatypes().add(Rif11aDocumentBuilder.this.stringType);
            }
        }

        private void initializeDocumentType() {
            if (Rif11aDocumentBuilder.this.documentType == null) {
                Rif11aDocumentBuilder.this.documentType = FACTORY.createDatatypeDefinitionDocument();
                Rif11aDocumentBuilder.this.documentType.setLongName(TYPE_RICH_TEXT);
                // The document datatype is marked as embedded, which the rich-text, comment and
                // teststeps attributes and the default description all share.
                documentType.setEmbedded(true);
                Rif11aDocumentBuilder.this.documentType.setDesc(TYPE_RICH_TEXT + "_desc");
                Rif11aDocumentBuilder.this.documentType.setLastChange(XmlCalendarHelper.now());
                Rif11aDocumentBuilder.this.rif.getDatatypes().add(Rif11aDocumentBuilder.this.documentType);
            }
        }

        @Override
        public boolean addDefaultAttribute(@NotNull String id) {
            boolean added = false;
            if (id.equals("cydevia_attribute_title") && !checkExists(id)) {
                final AttributeDefinitionSimple title = FACTORY.createAttributeDefinitionSimple();
                title.setIdentifier(id);
                title.setLongName(Localization
                        .getString(doorsCompatibilityMode ? "dialog.reqif.mainConfiguration.objectHeading" : "field.WorkItem.title.label"));
                // The title goes through the same string mapping as addAttribute, so it shares the
                // document's single string datatype.
                title.setType(findSimpleDataType("string"));
                title.setDesc(id + "_desc");
                title.setLastChange(XmlCalendarHelper.now());
                this.specType.getSpecAttributes().add(title);
                added = true;
            } else if (id.equals("cydevia_attribute_description") && !checkExists(id)) {
                final AttributeDefinitionComplex description = FACTORY.createAttributeDefinitionComplex();
                description.setIdentifier(id);
                description.setLongName(Localization
                        .getString(doorsCompatibilityMode ? "dialog.reqif.mainConfiguration.objectText" : "field.WorkItem.description.label"));
                // Initializing first ensures documentType is non-null before the description
                // attribute references it.
                initializeDocumentType();
                description.setType(documentType);
                description.setDesc(id + "_desc");
                description.setLastChange(XmlCalendarHelper.now());
                this.specType.getSpecAttributes().add(description);
                added = true;
            }
            return added;
        }

        /**
         * Compares identifiers, not long names, across all attributes of this spec type; an empty
         * attribute list gives false.
         */
        private boolean checkExists(@NotNull final String attributeId) {
            for (final AttributeDefinition attributeDefinition : this.specType.getSpecAttributes()) {
                if (attributeId.equals(attributeDefinition.getIdentifier())) {
                    return true;
                }
            }
            return false;
        }

        @Nullable
        @Override
        public IEnumerationAttributeBuilder getEnumerationAttribute(@NotNull final String reqIfId) {
            final EList<AttributeDefinition> specAttributes = this.specType.getSpecAttributes();
            for (final AttributeDefinition attributeDefinition : specAttributes) {
                if (attributeDefinition instanceof AttributeDefinitionEnumeration
                        && reqIfId.equals(attributeDefinition.getIdentifier())) {
                    return new EnumerationAttributeBuilder((AttributeDefinitionEnumeration) attributeDefinition);
                }
            }
            return null;
        }

        @Nullable
        public SpecType getType() {
            return specType;
        }
    }

    /**
     * Wraps one enumeration attribute and appends values to the enumeration datatype it
     * references.
     */
    private class EnumerationAttributeBuilder implements IEnumerationAttributeBuilder {

        @NotNull
        private final AttributeDefinitionEnumeration enumAttribute;

        /**
         * Runs each time a wrapper is built, whether for a new or an existing attribute, so the
         * fixed description and current timestamp replace earlier values.
         */
        private EnumerationAttributeBuilder(final AttributeDefinitionEnumeration enumAttribute) {
            enumAttribute.setDesc("cydevia_enum_attribute_desc");
            enumAttribute.setLastChange(XmlCalendarHelper.now());
            this.enumAttribute = enumAttribute;
        }

        @NotNull
        @Override
        public String getId() {
            return this.enumAttribute.getIdentifier();
        }

        @Override
        public String addValue(@NotNull final String name) {
            final EnumValue value = FACTORY.createEnumValue();
            value.setLongName(name);
            value.setDesc(name + "_desc");
            value.setLastChange(XmlCalendarHelper.now());
            EmbeddedValue embeddedValue = ExchangeFileFactory.eINSTANCE.createEmbeddedValue();
            // keys are numbered from 1 in insertion order
            embeddedValue.setKey(BigInteger.valueOf(this.enumAttribute.getType().getSpecifiedValues().size() + 1));
            embeddedValue.setOtherContent(name);
            value.setProperties(embeddedValue);
            // The key is computed from the list size before this add, so appending the value must
            // come after computing the key.
            this.enumAttribute.getType().getSpecifiedValues().add(value);
            return value.getIdentifier();
        }
    }

}
