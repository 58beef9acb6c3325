/*
 * After a synchronization task runs, writes a marker into one configured field of each left-side
 * item the task updated without failure. The marker value is chosen once per run from the field's
 * declared type on the left proxy: true for a boolean field, or the current Date for a date or
 * date-time field. Updates whose changed fields all belong to the ignore collection get no marker.
 * All markers go to the left proxy in one update call, and failed results are logged rather than
 * thrown.
 */
package com.cydevia.synchronizer.proxy.cydevia;

import com.cydevia.synchronizer.IPostProcessingAction;
import com.cydevia.synchronizer.ISynchronizationTask;
import com.cydevia.synchronizer.IUpdateOperation;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlagModifiedWorkItemsAction implements IPostProcessingAction{
    private final String flagModifiedWorkItemsField;
    /**
     * May be null, in which case no update is skipped because of the fields it touched.
     */
    private final Collection<String> flagModifiedWorkItemsIgnoreFields;
    
    public FlagModifiedWorkItemsAction(@NotNull String flagModifiedWorkItemsField, @Nullable Collection<String> flagModifiedWorkItemsIgnoreFields) {
        this.flagModifiedWorkItemsField = flagModifiedWorkItemsField;
        this.flagModifiedWorkItemsIgnoreFields = flagModifiedWorkItemsIgnoreFields;
    }
    
    @Override
    public void execute(@NotNull ISynchronizationTask executedTask) {
        // This is computed before the loop, so an undefined or unsupported flag field throws
        // before any update is sent, and every flagged item shares one value.
        Object valueForFlagField = getValueForFlagField(executedTask.getLeftProxy());
        List<TransferItem> itemsToUpdate = new ArrayList<TransferItem>();
        for(IUpdateOperation update : executedTask.getLeftResult().getUpdates()) {
            if(update.getResult().isFailed()) {
                continue;
            }
            TransferItem content = update.getContent();
            // An update is skipped only when every field it changed is ignored. With ignore
            // {"status"}, an update of {"status"} is skipped but one of {"status","title"} is
            // flagged. An update with no values is also skipped, since containsAll of an empty set
            // is true.
            if(flagModifiedWorkItemsIgnoreFields != null && flagModifiedWorkItemsIgnoreFields.containsAll(content.getValues().keySet())) {
                continue;
            }
            // The new item carries only the key id and the flag field, so no other field is
            // written back.
            TransferItem updateFlagFieldItem = new TransferItem(content.getKey().id);
            updateFlagFieldItem.put(flagModifiedWorkItemsField, valueForFlagField);
            itemsToUpdate.add(updateFlagFieldItem);
        }
        // update is called once with the whole list, even when the list is empty, and each error
        // result is logged without stopping the loop.
        for(UpdateResult result : executedTask.getLeftProxy().update(itemsToUpdate)) {
            if(result.hasError()) {
                executedTask.getLogger().error(result);
            }
        }
    }

    @NotNull
    private Object getValueForFlagField(@NotNull IProxy proxy) {
        // Fields are gathered from every defined type, and the first definition whose key matches,
        // in the set's iteration order, decides the value type.
        Set<FieldDefinition> fieldDefinitions = new HashSet<FieldDefinition>();
        for(Option type : proxy.getDefinedTypes()) {
            fieldDefinitions.addAll(proxy.getDefinedFields(type.getId()));
        }
        FieldDefinition fd = null;
        for(FieldDefinition fd2 : fieldDefinitions) {
            if(fd2.getKey().equals(flagModifiedWorkItemsField)) {
                fd = fd2;
                break;
            }
        }
        if(fd == null) {
            throw new RuntimeException(String.format("Undefined flag field [%s]", flagModifiedWorkItemsField));
        }
        // Only boolean, date-time and date are accepted. Both date kinds get the same current-time
        // Date.
        if(fd.getType().equals("boolean")) {
            return true;
        }
        if(fd.getType().equals("date-time")) {
            return new Date();
        }
        if(fd.getType().equals("date")) {
            return new Date();
        }
        throw new RuntimeException(String.format("Field [%s] with type [%s] is not supported as flag field", flagModifiedWorkItemsField, fd.getType()));
    }
    
    /**
     * This action asks for no extra keys on either side.
     */
    @NotNull
    @Override
    public Collection<String> getAdditionalKeysLeft(@NotNull IProxy proxy) {
        return Collections.EMPTY_LIST;
    }
    
    @NotNull
    @Override
    public Collection<String> getAdditionalKeysRight(@NotNull IProxy proxy) {
        return Collections.EMPTY_LIST;
    }
}
