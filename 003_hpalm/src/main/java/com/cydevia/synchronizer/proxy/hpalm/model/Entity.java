package com.cydevia.synchronizer.proxy.hpalm.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One entity: a Type attribute plus an ordered Fields list. Equality and hashCode use both, so
 * type must be set before either is called.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "fields" })
@XmlRootElement(name = "Entity")
public class Entity {

    // Ordered list of name/values pairs. Equality depends on order, so the same fields in a
    // different order are not equal.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "field" })
    public static class Fields {

        // One named field holding zero or more values in document order.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "value" })
        public static class Field {

            @XmlAttribute(name = "Name", required = true)
            protected String name;
            @XmlElement(name = "Value")
            protected List<Field.Value> value;

            // Text content of one value, plus an optional ReferenceValue attribute.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = { "value" })
            public static class Value {

                @XmlAttribute(name = "ReferenceValue")
                protected String referenceValue;
                @XmlValue
                protected String value;

                public Value() {
                    // default constructor
                }

                public Value(String val) {
                    this.value = val;
                }

                /**
                 * Equals.
                 *
                 * @param obj the obj
                 * @return true, if successful
                 * @see java.lang.Object#equals(java.lang.Object)
                 **/
                @Override
                public boolean equals(Object obj) {
                    // Compares only the text value and ignores referenceValue. Two values with the
                    // same text but different references are equal. The text must be non-null
                    // before a value is compared or hashed.
                    if (obj == null || !(obj instanceof Value)) {
                        return false;
                    }
                    if (obj == this) {
                        return true;
                    }
                    Value that = (Value) obj;
                    return this.getValue().equals(that.getValue());
                }

                /**
                 * Gets the value of the referenceValue property.
                 *
                 * @return the reference value
                 **/
                public String getReferenceValue() {
                    return referenceValue;
                }

                /**
                 * Gets the value of the value property.
                 *
                 * @return the value
                 **/
                public String getValue() {
                    return value;
                }

                /**
                 * Hash code.
                 *
                 * @return the int
                 * @see java.lang.Object#hashCode()
                 **/
                @Override
                public int hashCode() {
                    return getValue().hashCode();
                }

                /**
                 * Sets the value of the referenceValue property.
                 *
                 * @param value the new reference value
                 **/
                public void setReferenceValue(String value) {
                    this.referenceValue = value;
                }

                /**
                 * Sets the value of the value property.
                 *
                 * @param value the new value
                 **/
                public void setValue(String value) {
                    this.value = value;
                }

                /**
                 * To string.
                 *
                 * @return the string
                 * @see java.lang.Object#toString()
                 **/
                @Override
                public String toString() {
                    StringBuilder builder = new StringBuilder();
                    builder.append("Value [referenceValue=") //$NON-NLS-1$
                            .append(referenceValue).append(", value=") //$NON-NLS-1$
                            .append(value).append("]"); //$NON-NLS-1$
                    return builder.toString();
                }

            }

            // Starts with an empty list. getValue falls back to an ArrayList only if the list is
            // later set to null.
            public Field() {
                this.value = new LinkedList<>();
            }

            /**
             * Instantiates a new field.
             *
             * @param name the name
             * @param values the values
             **/
            public Field(String name, String... values) {
                // Adds one Value per given string, in order. Passing no strings gives a field with
                // an empty value list.
                this.value = new LinkedList<>();
                this.setName(name);
                for (String val : values) {
                    this.value.add(new Value(val));
                }
            }

            /**
             * Equals.
             *
             * @param obj the obj
             * @return true, if successful
             * @see java.lang.Object#equals(java.lang.Object)
             **/
            @Override
            public boolean equals(Object obj) {
                if (obj == null || !(obj instanceof Field)) {
                    return false;
                }
                if (obj == this) {
                    return true;
                }
                Field that = (Field) obj;
                // Names are compared case-sensitively, while Entity.getValue and getValues match
                // names ignoring case. The name must be non-null here and in hashCode.
                if (this.getName().equals(that.getName())
                        && this.getValue().equals(that.getValue())) {
                    return true;
                }
                return false;
            }

            /**
             * Gets the value of the name property.
             *
             * @return the name
             **/
            public String getName() {
                return name;
            }

            /**
             * Gets the value of the value property.
             *
             * @return the value
             * <p>
             *         This accessor method returns a reference to the live
             *         list, not a snapshot. Therefore any modification you
             *         make to the returned list will be present inside the JAXB
             *         object. This is why there is not a <CODE>set</CODE>
             *         method for the value property.
             *         <p>
             **/
            public List<Field.Value> getValue() {
                if (value == null) {
                    value = new ArrayList<>();
                }
                return this.value;
            }

            /**
             * Hash code.
             *
             * @return the int
             * @see java.lang.Object#hashCode()
             **/
            @Override
            public int hashCode() {
                // Uses the same parts as equals, so equal fields hash alike. For example, a field
                // named "A" with no values hashes to 1 + 19 * 65 = 1236, because an empty list
                // hashes to 1 and "A" to 65.
                int prime = 19;
                return getValue().hashCode() + prime * getName().hashCode();
            }

            /**
             * Sets the value of the name property.
             *
             * @param value the new name
             **/
            public void setName(String value) {
                this.name = value;
            }

            /**
             * To string.
             *
             * @return the string
             * @see java.lang.Object#toString()
             **/
            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                builder.append("Field [name=") //$NON-NLS-1$
                        .append(name).append(", value=") //$NON-NLS-1$
                        .append(value).append("]"); //$NON-NLS-1$
                return builder.toString();
            }

        }

        @XmlElement(name = "Field", required = true)
        protected List<Field> field;

        // Starts empty, so a new Fields can be added to without a null check.
        public Fields() {
            this.field = new LinkedList<>();
        }

        /**
         * Equals.
         *
         * @param obj the obj
         * @return true, if successful
         * @see java.lang.Object#equals(java.lang.Object)
         **/
        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Fields)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            Fields that = (Fields) obj;
            // List equality, so order and duplicates both count.
            return this.getField().equals(that.getField());
        }

        /**
         * Gets the field.
         *
         * @return the field
         **/
        public List<Field> getField() {
            if (field == null) {
                field = new ArrayList<>();
            }
            return this.field;
        }

        /**
         * Hash code.
         *
         * @return the int
         * @see java.lang.Object#hashCode()
         **/
        @Override
        public int hashCode() {
            return getField().hashCode();
        }

        /**
         * To string.
         *
         * @return the string
         * @see java.lang.Object#toString()
         **/
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Fields [field=").append(field).append("]"); //$NON-NLS-1$ //$NON-NLS-2$
            return builder.toString();
        }
    }

    @XmlElement(name = "Fields", required = true)
    protected Fields fields;
    @XmlAttribute(name = "Type", required = true)
    protected String type;

    // Fields starts non-null, so addField, getValue and getValues work on a fresh entity. type
    // stays null until setType is called.
    public Entity() {
        this.fields = new Fields();
        // default constructor
    }

    /**
     * Adds the field.
     *
     * @param key the key
     * @param value the value
     **/
    public void addField(String key, String value) {
        // Always appends a new single-valued field, even when a field of that name already exists.
        // getValue then returns the earlier one.
        List<Fields.Field> fields = getFields().getField();
        Fields.Field updateField = new Fields.Field();
        Fields.Field.Value updateValue = new Fields.Field.Value();
        updateField.setName(key);
        updateValue.setValue(value);
        updateField.getValue().add(updateValue);

        fields.add(updateField);
    }

    /**
     * Equals.
     *
     * @param o the o
     * @return true, if successful
     * @see java.lang.Object#equals(java.lang.Object)
     **/
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Entity)) {
            return false;
        }
        if (o == this) {
            return true;
        }

        Entity that = (Entity) o;
        if (this.getType().equals(that.getType())
                && this.getFields().equals(that.getFields())) {
            return true;
        }
        return false;
    }

    /**
     * Gets the value of the fields property.
     *
     * @return the fields
     **/
    public Fields getFields() {
        return fields;
    }

    /**
     * Gets the value of the type property.
     *
     * @return the type
     **/
    public String getType() {
        return type;
    }

    /**
     * Gets the value.
     *
     * @param fieldName the field name
     * @return the value
     **/
    public String getValue(String fieldName) {
        // Reads the fields list directly, so fields must not be null. The first field whose name
        // matches ignoring case and that has at least one value wins, and only its first value is
        // returned.
        for (Fields.Field field : this.fields.getField()) {
            if (field.getName().equalsIgnoreCase(fieldName)
                    && !field.getValue().isEmpty()) {
                return field.getValue().get(0).getValue();
            }
        }
        // When no field matches, or every match is empty, the result is an empty string rather
        // than null.
        return ""; //$NON-NLS-1$
    }

    /**
     * Gets the values associated with multi valued fields.
     *
     * @param fieldName the field name
     * @return the values
     **/
    public List<String> getValues(String fieldName) {
        // Gathers values from every matching field, in field order, not just the first one. When
        // nothing matches, the result is an empty list.
        List<String> values = new ArrayList<>();
        for (Fields.Field field : this.fields.getField()) {
            if (field.getName().equalsIgnoreCase(fieldName)
                    && !field.getValue().isEmpty()) {
                for (Fields.Field.Value value : field.getValue()) {
                    values.add(value.getValue());
                }
            }
        }
        return values;
    }

    /**
     * Hash code.
     *
     * @return the int
     * @see java.lang.Object#hashCode()
     **/
    @Override
    public int hashCode() {

        int prime1 = 383;
        int prime2 = 13;
        // Mixes type and fields with different multipliers, so the two parts do not cancel. int
        // overflow simply wraps. type and fields must be non-null.
        return prime1 * getType().hashCode() + prime2 * getFields().hashCode();
    }

    /**
     * Sets the value of the fields property.
     *
     * @param value the new fields
     **/
    public void setFields(Fields value) {
        this.fields = value;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value the new type
     **/
    public void setType(String value) {
        this.type = value;
    }

    /**
     * To string.
     *
     * @return the string
     * @see java.lang.Object#toString()
     **/
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Entity [fields=").append(fields).append(", type=") //$NON-NLS-1$ //$NON-NLS-2$
                .append(type).append("]"); //$NON-NLS-1$
        return builder.toString();
    }
}
