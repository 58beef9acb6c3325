package com.cydevia.synchronizer.proxy.reqif.internal;

import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.UpdateResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for access to a SpecObject from API model.
 * This interface hides differences of the underlying APIs and provides implementation agnostic API data.
 * 
 * @param <T> representation of Attribute data
 * @param <U> representation of xhtml data.
 */
public interface ISpecObjectWrapper<T, U>
{

    /**
     * Non-null identifier of this spec object; setId replaces it.
     */
    @NotNull
    String getId();
    
    void setId(@NotNull String id);

    @NotNull
    Collection<T> getValues();

    /** @return <code>true</code> if the xhtml represent empty content.*/
    boolean isEmpty(@NotNull U xhtmlValue);
    
    /**
     * Identifier of the attribute that holds the main text of the object.
     */
    @NotNull 
    String getMainTextId();
    
    @NotNull 
    String getAttributeId(@NotNull T attribute);

    /**
     * Converts a raw attribute to a synchronizer value for the given field definition; a null
     * result is allowed.
     */
    @Nullable 
    Object loadValue(@NotNull T attribute, @NotNull FieldDefinition fieldDefinition);
    
    /**
     * Returns the xhtml value of the rich text attribute
     */
    @Nullable 
    U getXhtmlValue(@NotNull T attribute);

    @NotNull
    String getType();

    /**
     * origAttribute may be null, so implementations must be able to build the attribute without a
     * previous one.
     */
    @NotNull
    T createUpdatedAttribute(@NotNull FieldDefinition fieldDefinition, @NotNull Object change, @Nullable T origAttribute);
    /**
     * Create updated rich text attribute for the xhtml value
     * @param attributeDefinition definition of the attribute in attributes
     * @param xhtmlValue new value of the xhtml
     * @return the new attribute set properly.
     */

    @NotNull
    T createUpdatedRichTextAttribute(@NotNull String attributeDefinition, @NotNull U xhtmlValue);
    
    @NotNull 
    Collection<String> collectReferencedAttachmemts(@NotNull U xhtml);

    /**
     * Receives the new xhtml text together with the current value, plus a map of the attachments
     * that were updated.
     */
    @NotNull 
    UpdateEmbeddedResult updateEmbeddedAttachments(@NotNull String xhtml, @NotNull U value, @NotNull Map<String, String> updatedAttachments);

    List<String> loadEmbeddedObjectData(@NotNull U value);

    /**
     * Applies the relation changes to this object and records the outcome in result.
     */
    void updateRelations(@NotNull CollectionUpdate<Relation> updates, @NotNull UpdateResult result);

    void setLastChanged(@NotNull XMLGregorianCalendar now);

    /** Check if it's table cell wrapper. */
    boolean isTableInternal();

}
