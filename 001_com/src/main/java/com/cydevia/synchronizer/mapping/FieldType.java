package com.cydevia.synchronizer.mapping;

/**
 * The type of a field as translators see it: a type id and whether the field holds many values.
 * A fresh instance equals one with the same name and flag, so it can be used as a map key.
 */
public class FieldType {

    private final String typeName;

    private final boolean multi;

    public FieldType(String typeName, boolean multi) {
        this.typeName = typeName;
        this.multi = multi;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isMulti() {
        return multi;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (typeName == null ? 0 : typeName.hashCode());
        result = prime * result + (multi ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FieldType other = (FieldType) obj;
        return (typeName == null ? other.typeName == null : typeName.equals(other.typeName)) && multi == other.multi;
    }

    /**
     * Also the key of the type in the JSON of the compatible fields: the type id, with "[]" when
     * multi-valued.
     */
    @Override
    public String toString() {
        return multi ? typeName + "[]" : typeName;
    }
}
