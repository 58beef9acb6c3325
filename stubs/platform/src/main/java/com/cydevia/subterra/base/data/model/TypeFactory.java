/*
 * Stand-in of the Cydevia platform: the field types of the tracker's data model, as value objects.
 */
package com.cydevia.subterra.base.data.model;

public class TypeFactory {

    /** An enumeration field; the enumeration is looked up by its id in the project. */
    public record EnumType(String enumId) implements IEnumType {
    }

    /** A plain value; the type name is the Java class name of the value. */
    public record PrimitiveType(String getTypeName, String getSubtype) implements IPrimitiveType {
    }

    /** A reference to an object of another prototype (User, Category, TimePoint, Comment, Attachment, WorkItem). */
    public record ReferenceType(String getPrototype) implements IReferenceType {
    }

    /** A structure (LinkedWorkItem, Hyperlink, TestSteps, TestStep). */
    public record StructType(String getStructTypeId) implements IStructType {
    }

    public record ListType(IType getItemType) implements IListType {
    }

    private static final TypeFactory INSTANCE = new TypeFactory();

    public static TypeFactory getInstance() {
        return INSTANCE;
    }

    public IEnumType getEnumType(String enumId) {
        return new EnumType(enumId);
    }
}
