/*
 * Stand-in for Eclipse RMF, not served by Maven Central: builds the EMF packages of the ReqIF 1.0, RIF 1.2,
 * RIF 1.1a and XHTML models and keeps their XML names.
 */
package org.eclipse.rmf.serialization;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

/**
 * An EMF package built at run time from a compact description, one line per class:
 * {@code Name[<Super][=XML-NAME][flags] feature...}. Class flags: {@code !} abstract, {@code #} gets a generated
 * identifier on creation, {@code ~} content is any XML (a mixed feature map, e.g. XHTML), {@code %} holds ReqIF
 * XHTML ({@code div} and {@code p}); the element of a containment of such a class without an XML name is the
 * object's own element. A feature is {@code name:type}; the type is {@code S} string, {@code B}
 * boolean, {@code I} integer, {@code D} real, {@code T} date-time, {@code F} date format, {@code +Class}
 * containment or {@code -Class} reference, followed by {@code *} for many, {@code !} for always written and
 * {@code =literal} for a default; a leading {@code @} writes the value as an XML attribute instead of an element.
 * XML names are the upper-case, dash-separated class and feature names.
 */
public class ModelPackage extends EPackageImpl {

    private final String javaPackage;
    private final String xhtmlNs;
    private final Map<String, Class<?>> impls = new HashMap<>();
    private final Map<EClass, Constructor<?>> constructors = new HashMap<>();
    private final Map<String, EClass> classesByXml = new HashMap<>();
    private final Map<Object, String> xmlNames = new HashMap<>();
    private final Map<EClass, Map<String, EStructuralFeature>> featuresByXml = new HashMap<>();
    private final Set<EStructuralFeature> xmlAttributes = new HashSet<>();
    private final Set<EClass> identified = new HashSet<>();
    private final Set<EClass> anyContent = new HashSet<>();
    private final Set<EClass> xhtmlHolders = new HashSet<>();
    private EClass root;

    protected ModelPackage(String nsURI, String name, EFactory factory, String javaPackage, String xhtmlNs) {
        setNsURI(nsURI);
        setName(name);
        setNsPrefix(name);
        setEFactoryInstance(factory);
        this.javaPackage = javaPackage;
        this.xhtmlNs = xhtmlNs;
    }

    /** Builds the classes of the description; {@code implClasses} are implementations not named {@code Name.Impl}. */
    protected void define(String description, Class<?> dateFormat, Class<?>... implClasses) {
        for (Class<?> impl : implClasses) {
            impls.put(impl.getSimpleName().replaceFirst("Impl$", ""), impl);
        }
        EDataType format = null;
        if (dateFormat != null) {
            format = EcoreFactory.eINSTANCE.createEDataType();
            format.setName(dateFormat.getSimpleName());
            format.setInstanceClass(dateFormat);
            getEClassifiers().add(format);
        }
        Map<EClass, String[]> lines = new LinkedHashMap<>();
        Map<String, EClass> classes = new HashMap<>();
        for (String line : description.strip().split("\n")) {
            String[] tokens = line.strip().split("\\s+");
            String head = tokens[0];
            String flags = head.replaceFirst("^[^!#~%]*", "");
            head = head.substring(0, head.length() - flags.length());
            String xmlName = null;
            if (head.contains("=")) {
                xmlName = head.substring(head.indexOf('=') + 1);
                head = head.substring(0, head.indexOf('='));
            }
            EClass eClass = EcoreFactory.eINSTANCE.createEClass();
            eClass.setName(head.replaceFirst("<.*", ""));
            eClass.setAbstract(flags.contains("!"));
            getEClassifiers().add(eClass);
            if (xmlName != null || !flags.matches(".*[~%].*")) {
                xmlNames.put(eClass, xmlName != null ? xmlName : xml(eClass.getName()));
            }
            classes.put(eClass.getName(), eClass);
            lines.put(eClass, tokens);
            if (flags.contains("#")) {
                identified.add(eClass);
            }
            if (flags.contains("~")) {
                anyContent.add(eClass);
                mixed(eClass, false);
            }
            if (flags.contains("%")) {
                xhtmlHolders.add(eClass);
                element(eClass, "div", EcorePackage.Literals.EOBJECT, xhtmlNs, false);
                element(eClass, "p", EcorePackage.Literals.EOBJECT, xhtmlNs, false);
            }
            if (root == null) {
                root = eClass;
            }
        }
        for (Map.Entry<EClass, String[]> line : lines.entrySet()) {
            EClass eClass = line.getKey();
            String[] tokens = line.getValue();
            if (tokens[0].contains("<")) {
                eClass.getESuperTypes().add(classes.get(tokens[0].replaceFirst(".*<", "").replaceFirst("[=!#~%].*", "")));
            }
            for (int i = 1; i < tokens.length; i++) {
                feature(eClass, tokens[i], classes, format);
            }
        }
        index();
    }

    private void feature(EClass eClass, String token, Map<String, EClass> classes, EDataType format) {
        String name = token.substring(0, token.indexOf(':'));
        String type = token.substring(name.length() + 1);
        String literal = null;
        if (type.contains("=")) {
            literal = type.substring(type.indexOf('=') + 1);
            type = type.substring(0, type.indexOf('='));
        }
        boolean attribute = type.startsWith("@");
        boolean required = type.endsWith("!");
        boolean many = type.replace("!", "").endsWith("*");
        type = type.replaceAll("[@!*]", "");
        EStructuralFeature feature;
        if (type.startsWith("+") || type.startsWith("-")) {
            EReference reference = EcoreFactory.eINSTANCE.createEReference();
            reference.setEType(classes.get(type.substring(1)));
            reference.setContainment(type.startsWith("+"));
            reference.setResolveProxies(false);
            feature = reference;
        } else {
            feature = EcoreFactory.eINSTANCE.createEAttribute();
            feature.setEType(switch (type) {
                case "S" -> EcorePackage.Literals.ESTRING;
                case "B" -> EcorePackage.Literals.EBOOLEAN_OBJECT;
                case "I" -> EcorePackage.Literals.EBIG_INTEGER;
                case "D" -> EcorePackage.Literals.EDOUBLE_OBJECT;
                case "T" -> XMLTypePackage.Literals.DATE_TIME;
                case "F" -> format;
                default -> throw new IllegalArgumentException(token);
            });
            feature.setDefaultValueLiteral(literal);
        }
        feature.setName(name);
        feature.setLowerBound(required ? 1 : 0);
        feature.setUpperBound(many ? ETypedElement.UNBOUNDED_MULTIPLICITY : 1);
        eClass.getEStructuralFeatures().add(feature);
        xmlNames.put(feature, xml(name));
        if (attribute) {
            xmlAttributes.add(feature);
        }
    }

    /**
     * Builds an XHTML package: a document root with the elements {@code div} and {@code object}, and their types
     * DivType and ObjectType with mixed content; any other element, at any depth, is read as EMF's AnyType.
     */
    protected void defineXhtml() {
        ExtendedMetaData metaData = ExtendedMetaData.INSTANCE;
        EClass documentRoot = EcoreFactory.eINSTANCE.createEClass();
        documentRoot.setName("DocumentRoot");
        documentRoot.getESuperTypes().add(XMLTypePackage.Literals.XML_TYPE_DOCUMENT_ROOT);
        getEClassifiers().add(documentRoot);
        metaData.setDocumentRoot(documentRoot);
        any(documentRoot);
        for (String name : new String[] {"div", "object"}) {
            EClass type = EcoreFactory.eINSTANCE.createEClass();
            type.setName(name.substring(0, 1).toUpperCase() + name.substring(1) + "Type");
            getEClassifiers().add(type);
            metaData.setName(type, name + "_._type");
            mixed(type, true);
            element(documentRoot, name, type, getNsURI(), true);
        }
        EClass object = (EClass) getEClassifier("ObjectType");
        for (String name : new String[] {"classid", "data", "height", "name", "type", "width"}) {
            EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
            attribute.setName(name);
            attribute.setEType(EcorePackage.Literals.ESTRING);
            object.getEStructuralFeatures().add(attribute);
            metaData.setFeatureKind(attribute, ExtendedMetaData.ATTRIBUTE_FEATURE);
            metaData.setName(attribute, name);
        }
        index();
    }

    /** Adds EMF's mixed-content features: {@code mixed}, its wildcard {@code any} and {@code anyAttribute}. */
    private static void mixed(EClass eClass, boolean anyAttribute) {
        ExtendedMetaData metaData = ExtendedMetaData.INSTANCE;
        metaData.setContentKind(eClass, ExtendedMetaData.MIXED_CONTENT);
        featureMap(eClass, "mixed", ":mixed", ExtendedMetaData.ELEMENT_WILDCARD_FEATURE);
        any(eClass);
        if (anyAttribute) {
            EAttribute attributes = featureMap(eClass, "anyAttribute", ":2", ExtendedMetaData.ATTRIBUTE_WILDCARD_FEATURE);
            metaData.setWildcards(attributes, List.of("##any"));
            metaData.setProcessingKind(attributes, ExtendedMetaData.LAX_PROCESSING);
        }
    }

    /** Adds the element wildcard {@code any}, the elements of the mixed content. */
    private static void any(EClass eClass) {
        EAttribute any = featureMap(eClass, "any", ":1", ExtendedMetaData.ELEMENT_WILDCARD_FEATURE);
        any.setDerived(true);
        any.setTransient(true);
        any.setVolatile(true);
        ExtendedMetaData.INSTANCE.setWildcards(any, List.of("##any"));
        ExtendedMetaData.INSTANCE.setProcessingKind(any, ExtendedMetaData.LAX_PROCESSING);
    }

    private static EAttribute featureMap(EClass eClass, String name, String xmlName, int kind) {
        EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
        attribute.setName(name);
        attribute.setEType(EcorePackage.Literals.EFEATURE_MAP_ENTRY);
        attribute.setUnique(false);
        attribute.setUpperBound(ETypedElement.UNBOUNDED_MULTIPLICITY);
        eClass.getEStructuralFeatures().add(attribute);
        ExtendedMetaData.INSTANCE.setFeatureKind(attribute, kind);
        ExtendedMetaData.INSTANCE.setName(attribute, xmlName);
        return attribute;
    }

    /** Adds a containment for the XML element {@code name}; in a document root it is derived from the mixed content. */
    private static void element(EClass eClass, String name, EClass type, String namespace, boolean derived) {
        EReference reference = EcoreFactory.eINSTANCE.createEReference();
        reference.setName(name);
        reference.setEType(type);
        reference.setContainment(true);
        reference.setResolveProxies(false);
        if (derived) {
            reference.setUpperBound(ETypedElement.UNSPECIFIED_MULTIPLICITY);
            reference.setDerived(true);
            reference.setTransient(true);
            reference.setVolatile(true);
        }
        eClass.getEStructuralFeatures().add(reference);
        ExtendedMetaData.INSTANCE.setFeatureKind(reference, ExtendedMetaData.ELEMENT_FEATURE);
        ExtendedMetaData.INSTANCE.setName(reference, name);
        ExtendedMetaData.INSTANCE.setNamespace(reference, namespace);
    }

    private void index() {
        for (EClassifier classifier : getEClassifiers()) {
            if (classifier instanceof EClass eClass) {
                Map<String, EStructuralFeature> features = new HashMap<>();
                for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
                    String name = xmlNames.get(feature);
                    if (name != null) {
                        features.put(name, feature);
                    }
                }
                featuresByXml.put(eClass, features);
                if (!eClass.isAbstract()) {
                    if (xmlNames.containsKey(eClass)) {
                        classesByXml.put(xmlNames.get(eClass), eClass);
                    }
                    constructors.put(eClass, implementation(eClass));
                }
                for (EClass superType : eClass.getEAllSuperTypes()) {
                    if (identified.contains(superType)) {
                        identified.add(eClass);
                    }
                }
            }
        }
    }

    /**
     * When no Impl class is found, the plain ModelObject constructor is used, so such an object
     * has the class's features but implements none of its model interfaces; generated EMF
     * factories, such as RMF's, create a specific implementation class for each concrete class.
     */
    private Constructor<?> implementation(EClass eClass) {
        Class<?> impl = impls.get(eClass.getName());
        try {
            if (impl == null) {
                impl = Class.forName(javaPackage + "." + eClass.getName() + "$Impl", false, getClass().getClassLoader());
            }
            return impl.getConstructor();
        } catch (ReflectiveOperationException e) {
            try {
                return ModelObject.class.getConstructor();
            } catch (NoSuchMethodException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    EObject newObject(EClass eClass) {
        Constructor<?> constructor = constructors.get(eClass);
        if (constructor == null) {
            throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
        }
        ModelObject object;
        try {
            object = (ModelObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        object.eSetClass(eClass);
        if (identified.contains(eClass)) {
            object.eSet(eClass.getEStructuralFeature("identifier"), "_" + UUID.randomUUID());
        }
        return object;
    }

    EClass root() {
        return root;
    }

    String xhtmlNs() {
        return xhtmlNs;
    }

    String xmlName(Object classOrFeature) {
        return xmlNames.get(classOrFeature);
    }

    EClass classByXml(String name) {
        return classesByXml.get(name);
    }

    EStructuralFeature featureByXml(EClass eClass, String name) {
        return featuresByXml.get(eClass).get(name);
    }

    boolean isXmlAttribute(EStructuralFeature feature) {
        return xmlAttributes.contains(feature);
    }

    boolean isIdentified(EClass eClass) {
        return identified.contains(eClass);
    }

    boolean hasAnyContent(EClass eClass) {
        return anyContent.contains(eClass);
    }

    boolean holdsXhtml(EClass eClass) {
        return xhtmlHolders.contains(eClass);
    }

    /** "SpecObjectType" gives "SPEC-OBJECT-TYPE", "ReqIFHeader" gives "REQ-IF-HEADER". */
    private static String xml(String name) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c) && (Character.isLowerCase(name.charAt(i - 1))
                    || i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1)))) {
                result.append('-');
            }
            result.append(Character.toUpperCase(c));
        }
        return result.toString();
    }
}
