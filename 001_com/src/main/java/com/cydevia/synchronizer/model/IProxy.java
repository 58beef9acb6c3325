package com.cydevia.synchronizer.model;

import com.cydevia.platform.i18n.Localization;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access to one side's items, fields and types. The TYPE_ constants are the field type ids that
 * FieldDefinition uses, and the KEY_ constants are field keys. FIELD_RELATION is a writable,
 * multi-valued pseudo field under the key "relations". FIELD_ITEM_URL is read-only and
 * single-valued. Its label is looked up through Localization when this interface is initialised,
 * so a missing message key shows up at that point. Returned collections are declared non-null
 * except for getDefinedFields, getContentScope and getTargetName, and callers of those three must
 * handle null. update and delete return their results as lists so that they can line up with the
 * lists they are given.
 */
public interface IProxy {

    /**
     * Field key, which should not be synchronised
     */
    public static final String     KEY_ITEM_URL           = "com.cydevia.synchronizer:item-url";                                                             //$NON-NLS-1$

    /**
     * Option field
     */
    public static final String     TYPE_OPTION            = "option";                                                                                         //$NON-NLS-1$

    /**
     * String field
     */
    public static final String     TYPE_STRING            = "string";                                                                                         //$NON-NLS-1$

    /**
     * Text field
     */
    public static final String     TYPE_TEXT              = "text";                                                                                           //$NON-NLS-1$

    /**
     * User field
     */
    public static final String     TYPE_USER              = "user";                                                                                           //$NON-NLS-1$

    /**
     * Date field
     */
    public static final String     TYPE_DATE              = "date";                                                                                           //$NON-NLS-1$

    /**
     * Date time field
     */
    public static final String     TYPE_DATE_TIME         = "date-time";                                                                                      //$NON-NLS-1$

    /**
     * Rich text field
     */
    public static final String     TYPE_RICH_TEXT         = "rich-text";                                                                                      //$NON-NLS-1$

    /**
     * Integer field
     */
    public static final String     TYPE_INTEGER           = "integer";                                                                                        //$NON-NLS-1$

    /**
     * Float field
     */
    public static final String     TYPE_FLOAT             = "float";                                                                                          //$NON-NLS-1$

    /**
     * Currency field
     */
    public static final String     TYPE_CURRENCY          = "currency";                                                                                       //$NON-NLS-1$

    /**
     * Boolean field
     */
    public static final String     TYPE_BOOLEAN           = "boolean";                                                                                        //$NON-NLS-1$

    /**
     * Duration field
     */
    public static final String     TYPE_DURATION          = "duration";                                                                                       //$NON-NLS-1$

    /**
     * Unknown field
     */
    public static final String     TYPE_UNKNOWN           = "unknown";                                                                                        //$NON-NLS-1$

    /**
     * Comment field
     */
    public static final String     TYPE_COMMENT           = "comment";                                                                                        //$NON-NLS-1$

    /**
     * Relation field
     */
    public static final String     TYPE_RELATION          = "relation";                                                                                       //$NON-NLS-1$

    /**
     * Attachment field
     */
    public static final String     TYPE_ATTACHMENT        = "attachment";                                                                                     //$NON-NLS-1$

    /**
     * TestSteps field
     */
    public static final String     TYPE_TESTSTEPS         = "teststeps";                                                                                      //$NON-NLS-1$

    /**
     * Relation field key
     */
    public static final String     KEY_RELATIONS          = "relations";                                                                                      //$NON-NLS-1$

    /**
     * Attachment field key
     */
    public static final String     KEY_ATTACHMENTS        = "attachments";                                                                                    //$NON-NLS-1$

    /**
     * Comment field key
     */
    public static final String     KEY_COMMENTS           = "comments";                                                                                       //$NON-NLS-1$

    /**
     * Hierarchy field key
     */
    public static final String     KEY_HIERARCHY          = "hierarchy";                                                                                      //$NON-NLS-1$

    /**
     * Type field key
     */
    public static final String     KEY_TYPE               = "type";                                                                                           //$NON-NLS-1$

    /**
     * TestSteps field key
     */
    public static final String     KEY_TESTSTEPS          = "testSteps";                                                                                      //$NON-NLS-1$

    /**
     * Pseudo-Field definition for Relation field support
     */
    public static final FieldDefinition FIELD_RELATION        = new FieldDefinition(KEY_RELATIONS, KEY_RELATIONS, TYPE_RELATION, false, true);

    /**
     * Field definition for Item Url field
     */
    public static final FieldDefinition FIELD_ITEM_URL        = new FieldDefinition(KEY_ITEM_URL, Localization.getString("synchronizer.key.itemUrl"), TYPE_STRING, true, false); //$NON-NLS-1$

    /**
     * Gets items with ids from itemIds by fields, contained in fieldIds collection
     * <br><b>IMPORTANT!</b> return collection must contain information about all fields and field metadata
     *
     * @param itemIds collection of items IDs
     * @param fieldIds collection of fields IDs
     * @return collection of retrieved {@link TransferItem} objects with information about fields
     */
    @NotNull Collection<TransferItem> getItems(@NotNull Collection<String> itemIds, @NotNull Collection<String> fieldIds);

    /**
     * Gets scope items
     *
     * @param scopeIds collection of scope IDs
     * @return collection of items from scopes
     */
    @NotNull Collection<TransferItem> getScopeItems(@NotNull Collection<String> scopeIds);

    /**
     * Returns all available fields to sync of defined type.
     *
     * @param typeId Item's type id
     * @return collection of field definitions
     */
    @Nullable Collection<FieldDefinition> getDefinedFields(@Nullable String typeId);

    /**
     * Updates items
     *
     * @param items some collection of items, will be updated by this method
     * @return collection of update results
     */
    @NotNull List<UpdateResult> update(@NotNull List<TransferItem> items);

    /**
     * Deletes items
     *
     * @param itemIds
     * @return list of UpdateResults
     */
    @NotNull List<UpdateResult> delete(@NotNull List<String> itemIds);

    /**
     * @return true if hierarchy would be supported for items in this proxy
     */
    boolean isHierarchySupported();

    /**
     * Gets all defined types
     *
     * @return collection of all available item types as options
     */
    @NotNull Collection<Option> getDefinedTypes();

    /**
     * Gets defined types
     *
     * @param typesIds type IDs
     * @return collection of available item types as options
     */
    @NotNull Collection<Option> getDefinedTypes(@NotNull Collection<String> typesIds);

    /**
     * Closes connection to other system
     */
    void close();

    /**
     * Modules and WorkItems in Cydevia have non-synchronizable system fields like status, title, description and etc.
     * These fields usually shouldn't be synced. So we use this flag to distinguish logic from WI to other items.
     * @return True if Cydevia WorkItem, False otherwise
     */
    boolean hasNonSynchronizableFields();

    /**
     *
     * @return connects query or other base limitation of synchronized items (for example project id)
     * @deprecated synchronizer doesn't restrict this information anymore
     */
    @Deprecated
    @Nullable String getContentScope();

    /**
     * @return the URL prefix of the other system's attachments, or null when it has none
     */
    default @Nullable String getAttachmentsURL() {
        return null;
    }

    /**
     * Return associated with this proxy storage target name or id (e.g. project name, id or work item url in context of REST2REST configuration ect...)
     */
    @Nullable String getTargetName();
}
