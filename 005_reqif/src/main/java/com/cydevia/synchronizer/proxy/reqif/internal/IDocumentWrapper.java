package com.cydevia.synchronizer.proxy.reqif.internal;

import java.io.OutputStream;

import javax.xml.datatype.XMLGregorianCalendar;

import org.jetbrains.annotations.NotNull;

/**
 * Interface of document wrapper. It encapsulates a document created by specific API.
 *
 * @param <T> the concrete specification wrapper type
 */
public interface IDocumentWrapper<T extends AbstractSpecificationWrapper<?, ?, ?>>
{
    void writeTo(@NotNull OutputStream out);

    /**
     * Declared non-null, so implementations must return a specification for any group identifier
     * passed.
     */
    @NotNull
    T findSpecification(@NotNull String groupIdentifier);

    void setCreationTime(XMLGregorianCalendar time);
}
