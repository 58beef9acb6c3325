/*
 * Collects synchronizer metadata for Cydevia work items as a PrivilegedAction. Running it first
 * gathers the work item types: either the document's allowed types or all project types, with a
 * heading type added if absent. Then, for each type, it builds a map from field id to
 * FieldDefinition. Custom fields come from the custom field service and standard fields from the
 * WorkItem prototype. Each platform type is mapped to a synchronizer type string, and option lists
 * are loaded where the type has them. The getters expose the results, which stay empty or null
 * until run has executed.
 */
package com.cydevia.synchronizer.proxy.cydevia;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.OptionFieldDefinition;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MetadataHelper implements PrivilegedAction<Void> {
    /**
     * The field id fills the placeholder, so "status" gives the localization key
     * "field.WorkItem.status.label".
     */
    private static final String LABEL_MESSAGE_FORMAT = "field.WorkItem.%s.label";

    @NotNull
    private final ITrackerService trackerService;

    @NotNull
    private final IDataService dataService;

    @NotNull
    private final ICustomFieldsService customFieldsService;

    /**
     * May be null. It is consulted only when onlyDocumentTypes is true.
     */
    private final IModule document;

    /**
     * When true and a document is set, only the document's allowed work item types are loaded
     * instead of every project type.
     */
    private final boolean onlyDocumentTypes;

    // optional role that gets ignored
    private final ILinkRoleOpt ignoreRole;

    @NotNull
    private final ITrackerProject project;

    /**
     * A set of the same ids as definedTypes, kept so the heading check and callers can test
     * membership directly.
     */
    @NotNull
    private final Collection<String> definedTypeIds = new HashSet<String>();

    /**
     * Type options in load order. run iterates this list to build field definitions per type.
     */
    @NotNull
    private final Collection<Option> definedTypes = new ArrayList<Option>();

    /**
     * Maps a work item type id to a map of field id to definition. loadCustomFieldDefinitions
     * creates one inner map per defined type.
     */
    @NotNull
    private final Map<String, Map<String, FieldDefinition>> fieldDefinitions;

    public MetadataHelper(@NotNull ITrackerService trackerService, @NotNull ITrackerProject project, @Nullable IModule document, @Nullable ILinkRoleOpt ignoreRole,
            boolean onlyDocumentTypes) {
        this.fieldDefinitions = new HashMap<String, Map<String, FieldDefinition>>();
        this.trackerService = trackerService;
        this.project = project;
        this.document = document;
        this.onlyDocumentTypes = onlyDocumentTypes;
        this.ignoreRole = ignoreRole;

        // Derived once from the tracker service and reused by every load.
        dataService = trackerService.getDataService();
        customFieldsService = dataService.getCustomFieldsService();
    }

    /**
     * Appends to both type collections. run calls it before any field loading, because the
     * per-type loops iterate definedTypes.
     */
    private void loadDefinedTypes() {

        @SuppressWarnings({ "unchecked", "rawtypes" })
        Collection<ITypeOpt> types;
        if (document != null && onlyDocumentTypes) {
            types = document.getAllowedWITypes();
        } else {
            types = project.getWorkItemTypeEnum().getAllOptions();
        }
        for (IEnumOption option : types) {
            String id = option.getId();
            definedTypes.add(new Option(id, option.getName()));
            definedTypeIds.add(id);
        }
        if (!definedTypeIds.contains("heading")) {
            // Add the heading type if it isn't defined.
            definedTypes.add(new Option("heading", Localization.getString("synchronizer.headingTypeName")));
            // The id set is updated together with the option list so that both report the heading
            // type.
            definedTypeIds.add("heading");
        }
    }

    @NotNull 
    private Map<String, FieldDefinition> loadStandardFieldDefinitions(@NotNull String typeId) {

        Map<String, FieldDefinition> fieldDefinitions = new HashMap<String, FieldDefinition>();

        // Standard fields are the WorkItem prototype's keys. Their read-only flag comes from the
        // prototype, whereas custom fields use the permission check instead.
        IPrototype proto = dataService.getPrototype("WorkItem");
        Collection<String> keys = proto.getKeyNames();
        for (String key : keys) {
            IType type = proto.getKeyType(key);
            // The localized label may be null; loadFieldDefinition then repeats the same lookup,
            // so a missing key stays null.
            loadFieldDefinition(key, type, getFieldName(key), fieldDefinitions, typeId, proto.isKeyReadOnly(key));
        }

        return fieldDefinitions;
    }

    private void loadCustomFieldDefinitions(@NotNull String typeId) {

        Map<String, FieldDefinition> fieldDefinitions = new HashMap<String, FieldDefinition>();

        @SuppressWarnings("unchecked")
        Collection<ICustomField> customFields = customFieldsService.getCustomFields("WorkItem", project.getContextId(), typeId);
        // Fields bound to this type and fields defined for all types (null type) are appended into
        // one collection. If both contain the same id, whichever is iterated later replaces the
        // earlier entry in the map.
        customFields.addAll(customFieldsService.getCustomFields("WorkItem", project.getContextId(), null));
        for (ICustomField customField : customFields) {
            String id = customField.getId();
            IType type = customField.getType();
            String label = customField.getName();
            loadFieldDefinition(id, type, label, fieldDefinitions, typeId, isReadOnlyByPrivileges(id));
        }

        // run later merges standard definitions into this same map, so a standard field overrides
        // a custom field with an equal id.
        this.fieldDefinitions.put(typeId, fieldDefinitions);
    }

    @SuppressWarnings("unchecked")
    private void loadFieldDefinition(@NotNull String id, @NotNull IType type, @Nullable String label, @NotNull Map<String, FieldDefinition> fieldDefinitions,
            @NotNull String workItemType, boolean readOnly) {
        String synchronizerType;
        Collection<Option> availableOptions;
        boolean isMultiValued;
        // For list fields, both the synchronizer type and the options come from the element type,
        // and the definition is marked multi-valued.
        if (type instanceof IListType) {
            IListType listType = (IListType) type;
            synchronizerType = getSynchronizerType(listType.getItemType(), id);
            availableOptions = loadAvailableOptions(listType.getItemType(), workItemType);
            isMultiValued = true;
        } else {
            synchronizerType = getSynchronizerType(type, id);
            // the type field offers the defined types, including the heading type
            availableOptions = id.equals("type") ? new HashSet<Option>(getDefinedTypes()): loadAvailableOptions(type, workItemType);  
            isMultiValued = false;
        }
        if (label == null) {
            label = getFieldName(id);
        }
        // Fields whose type maps to no synchronizer type are dropped. A non-null option
        // collection, even an empty one, yields an OptionFieldDefinition.
        if (synchronizerType != null) {
            FieldDefinition fieldDefinition;
            if (availableOptions == null) {
                fieldDefinition = new FieldDefinition(id, label, synchronizerType, readOnly, isMultiValued);
            } else {
                fieldDefinition = new OptionFieldDefinition(id, label, synchronizerType, readOnly, isMultiValued, availableOptions);
            }
            fieldDefinitions.put(id, fieldDefinition);
        }
    }

    private boolean isReadOnlyByPrivileges(@NotNull String id) {
        IContextId contextId = project.getContextId();
        // A field is read-only when the persistence policy refuses modification of that WorkItem
        // key in the project's context.
        return !trackerService.getDataService().getPersistencePolicy().canModifyKey("WorkItem", id, contextId);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private String getSynchronizerType(@NotNull IType type, @NotNull String id) {
        
        String synchronizerType = null;
        
        // Enum, TimePoint and Category types map to "option", matching the types for which
        // loadAvailableOptions builds options. LinkedWorkItem maps to "relation" but also receives
        // role options. Types that match no branch return null.
        if (type instanceof IEnumType) {
            synchronizerType = "option";
        } else if (type instanceof IPrimitiveType) {
            synchronizerType = getPrimitiveType(type, id);
        } else if (type instanceof IReferenceType) {
            IReferenceType referenceType = (IReferenceType) type;
            if ("TimePoint".equals(referenceType.getPrototype()) || "Category".equals(referenceType.getPrototype())) {
                synchronizerType = "option";
            } else if ("Comment".equals(referenceType.getPrototype())) {
                synchronizerType = "comment";
            } else if ("Attachment".equals(referenceType.getPrototype())) {
                synchronizerType = "attachment";
            } else if ("User".equals(referenceType.getPrototype())) {
                synchronizerType = "user";
            }
        } else if (type instanceof IStructType) {
            IStructType structType = (IStructType) type;
            if ("LinkedWorkItem".equals(structType.getStructTypeId())) {
                synchronizerType = "relation";
            } else if ("TestSteps".equals(structType.getStructTypeId())) {
                synchronizerType = "teststeps";
            } else if ("Hyperlink".equals(structType.getStructTypeId())) {
                synchronizerType = "cydevia:hyperlink";
            }
        }

        return synchronizerType;
    }
    
    @Nullable
    private String getPrimitiveType(@NotNull IType type, @NotNull String id) {
        String synchronizerType = null;
        IPrimitiveType primitiveType = (IPrimitiveType) type;
        // The checks run in order, so a String-typed field stays "string" even when its id is
        // "description". For example, "description" typed as Text with no subtype reaches the
        // second branch and becomes "rich-text", not "text".
        if (primitiveType.getTypeName().equals(String.class.getName())) {
            synchronizerType = "string";
        } else if("description".equals(id) || primitiveType.getTypeName().equals(Text.class.getName()) && "html".equals(primitiveType.getSubtype())) {
            //description is a special case => is really html text
            synchronizerType = "rich-text";
        } else if (primitiveType.getTypeName().equals(Text.class.getName()) && primitiveType.getSubtype() == null) {
            synchronizerType = "text";
        } else if (primitiveType.getTypeName().equals(Date.class.getName())) {
            synchronizerType = "date-time";
        } else if (primitiveType.getTypeName().equals(DateOnly.class.getName())) {
            synchronizerType = "date";
        } else if (primitiveType.getTypeName().equals(DurationTime.class.getName())) {
            synchronizerType = "duration";
        } else if (primitiveType.getTypeName().equals(Integer.class.getName())) {
            synchronizerType = "integer";
        } else if (primitiveType.getTypeName().equals(Float.class.getName())) {
            synchronizerType = "float";
        } else if (primitiveType.getTypeName().equals(Currency.class.getName())) {
            synchronizerType = "currency";
        } else if (primitiveType.getTypeName().equals(Boolean.class.getName())) {
            synchronizerType = "boolean";
        }
        return synchronizerType;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private Collection<Option> loadAvailableOptions(@NotNull IType type, @NotNull String workItemType) {
        Collection<Option> availableOptions = null;
        if (type instanceof IEnumType) {
            // Enum options are narrowed to those available for the given work item type.
            IEnumeration enumeration = trackerService.getDataService().getEnumerationForEnumId((IEnumType) type, project.getContextId());
            availableOptions = loadOptionsFromEnum(enumeration.getAvailableOptions(workItemType));
        } else if (type instanceof IReferenceType) {
            IReferenceType referenceType = (IReferenceType) type;
            if ("TimePoint".equals(referenceType.getPrototype())) {
                @SuppressWarnings("unchecked")
                Collection<ITimePoint> timePoints = project.getTimePoints();
                // Time point options are all of the project's time points, independent of the work
                // item type.
                availableOptions = new HashSet<Option>(timePoints.size());
                for (ITimePoint timePoint : timePoints) {
                    availableOptions.add(new Option(timePoint.getId(), timePoint.getName()));
                }
            } else if ("Category".equals(referenceType.getPrototype())) {
                @SuppressWarnings("unchecked")
                Collection<ICategory> categories = project.getCategories();
                availableOptions = new HashSet<Option>(categories.size());
                for (ICategory category : categories) {
                    availableOptions.add(new Option(category.getId(), category.getName()));
                }
            }
        } else if (type instanceof IStructType) {
            IStructType structType = (IStructType) type;
            if ("LinkedWorkItem".equals(structType.getStructTypeId())) {
                // Link role options are narrowed to the work item type, and loadOptionsFromEnum
                // then removes the ignored role.
                IEnumeration enumeration = project.getWorkItemLinkRoleEnum();
                availableOptions = loadOptionsFromEnum(enumeration.getAvailableOptions(workItemType));
            }
        }
        return availableOptions;
    }
    
    @NotNull 
    private Collection<Option> loadOptionsFromEnum(@NotNull Collection<? extends IEnumOption> options) {
        // A set, so options with an equal id and name collapse to one.
        Collection<Option> availableOptions = new HashSet<Option>();
        for (IEnumOption option : options) {
            //skip the ignored role
            if (!ObjectUtils.equalsWithNull(option, this.ignoreRole)) {
                // priorities use their standard option id
                String id = option instanceof IPriorityOpt ? option.getProperty("standardOptionId") : option.getId();
                availableOptions.add(new Option(id, option.getName()));
            }
        }
        return availableOptions;
    }

    @Nullable
    private String getFieldName(@NotNull String id) {
        // Whatever Localization returns for this key becomes the label.
        return Localization.getString(String.format(LABEL_MESSAGE_FORMAT, id));
    }

    @Override
    public Void run() {
        // Types must be loaded first, because the loop below iterates them.
        loadDefinedTypes();
        Collection<Option> types = getDefinedTypes();
        for (Option type : types) {
            Map<String, FieldDefinition> standardFieldDefinitions = loadStandardFieldDefinitions(type.getId());
            // Creates and stores this type's map of custom fields, which the merge below fills
            // with standard fields.
            loadCustomFieldDefinitions(type.getId());
            // Every type also gets the item URL field. It is added to the standard map so that it
            // lands in the merged result.
            standardFieldDefinitions.put(IProxy.FIELD_ITEM_URL.getKey(), IProxy.FIELD_ITEM_URL);
            // Standard definitions overwrite custom ones that have the same id.
            fieldDefinitions.get(type.getId()).putAll(standardFieldDefinitions);
        }
        return null;
    }   
    
    @NotNull
    public Collection<Option> getDefinedTypes() {
        // Returns the live list, which is empty before run.
        return definedTypes;
    }

    @NotNull
    public Collection<String> getDefinedTypeIds() {
        return definedTypeIds;
    }

    @Nullable
    public Map<String, FieldDefinition> getDefinedFields(@Nullable String typeId) {
        // Null for an unknown type id, a null id, or any call before run.
        return fieldDefinitions.get(typeId);
    }
}
