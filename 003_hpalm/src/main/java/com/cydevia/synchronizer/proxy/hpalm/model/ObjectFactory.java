package com.cydevia.synchronizer.proxy.hpalm.model;

import java.math.BigInteger;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB registry. It supplies instances of each model class and declares standalone Editable,
 * List-Id, SupportsMultivalue and Type elements.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _Editable_QNAME = new QName("", "Editable"); //$NON-NLS-1$ //$NON-NLS-2$
    private final static QName _ListId_QNAME = new QName("", "List-Id"); //$NON-NLS-1$ //$NON-NLS-2$
    private final static QName _SupportsMultivalue_QNAME = new QName("", //$NON-NLS-1$
            "SupportsMultivalue"); //$NON-NLS-1$
    private final static QName _Type_QNAME = new QName("", "Type"); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Instantiates a new object factory.
     */
    public ObjectFactory() {
        // default constructor
    }

    /**
     * Creates a new defect link object.
     *
     * @return the defect link
     **/
    public DefectLink createDefectLink() {
        return new DefectLink();
    }

    /**
     * Creates a new defect links object.
     *
     * @return the defect links
     **/
    public DefectLinks createDefectLinks() {
        return new DefectLinks();
    }

    /**
     * Creates a new JAXBElement object.
     *
     * @param value the value
     * @return the JAXB element
     **/
    @XmlElementDecl(namespace = "", name = "Editable")
    public JAXBElement<Boolean> createEditable(Boolean value) {
        // A null scope makes this a global element declaration rather than one local to a class.
        return new JAXBElement<>(_Editable_QNAME, Boolean.class, null, value);
    }

    /**
     * Creates a new entities object.
     *
     * @return the entities
     **/
    public Entities createEntities() {
        return new Entities();
    }

    /**
     * Creates a new entity object.
     *
     * @return the entity
     **/
    public Entity createEntity() {
        return new Entity();
    }

    /**
     * Creates a new entity fields object.
     *
     * @return the entity . fields
     **/
    public Entity.Fields createEntityFields() {
        return new Entity.Fields();
    }

    /**
     * Creates a new entity fields field object.
     *
     * @return the entity . fields. field
     **/
    public Entity.Fields.Field createEntityFieldsField() {
        return new Entity.Fields.Field();
    }

    /**
     * Creates a new entity fields field value object.
     *
     * @return the entity . fields. field. value
     **/
    public Entity.Fields.Field.Value createEntityFieldsFieldValue() {
        return new Entity.Fields.Field.Value();
    }

    /**
     * Creates a new field object.
     *
     * @return the field
     **/
    public Field createField() {
        return new Field();
    }

    /**
     * Creates a new fields object.
     *
     * @return the fields
     **/
    public Fields createFields() {
        return new Fields();
    }

    /**
     * Creates a new JAXBElement object.
     *
     * @param value the value
     * @return the JAXB element
     **/
    @XmlElementDecl(namespace = "", name = "List-Id")
    public JAXBElement<BigInteger> createListId(BigInteger value) {
        // Typed as BigInteger to match Field.listId.
        return new JAXBElement<>(_ListId_QNAME, BigInteger.class, null, value);
    }

    /**
     * Creates a new JAXBElement object.
     *
     * @param value the value
     * @return the JAXB element
     **/
    @XmlElementDecl(namespace = "", name = "SupportsMultivalue")
    public JAXBElement<Boolean> createSupportsMultivalue(Boolean value) {
        return new JAXBElement<>(_SupportsMultivalue_QNAME, Boolean.class,
                null, value);
    }

    /**
     * Creates a new JAXBElement object.
     *
     * @param value the value
     * @return the JAXB element
     **/
    @XmlElementDecl(namespace = "", name = "Type")
    public JAXBElement<String> createType(String value) {
        // Wraps a bare Type element, the same name Field uses for its type child element.
        return new JAXBElement<>(_Type_QNAME, String.class, null, value);
    }

}
