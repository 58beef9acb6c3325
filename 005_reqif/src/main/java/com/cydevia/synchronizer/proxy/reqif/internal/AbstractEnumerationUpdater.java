/*
 * Builds a new enumeration attribute value from an incoming value and an enumeration definition,
 * with subclasses supplying the model-specific accessors. A single-choice definition takes the one
 * allowed value whose id equals the input. A multi-choice definition copies the old selection and
 * then applies a CollectionUpdate of removed and added ids. Unknown ids throw
 * SynchronizationException.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.CollectionUpdate;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class to update enumerations in the ReqIF specification
 */
public abstract class AbstractEnumerationUpdater<T, U, V> {

    protected abstract T createAttributeValue();

	protected abstract @NotNull Collection<U> getValues(@NotNull T attributeValue);

    protected abstract @NotNull String getId(@NotNull U enumValue);

    protected abstract @NotNull Collection<U> getSpecifiedValues(@NotNull V enumDefinition);

    protected abstract boolean isMulti(@NotNull V enumDefinition);

    protected abstract void setDefinition(@NotNull T attributeValue, @NotNull V enumDefinition);

	public @NotNull T updateEnumeration(@NotNull Object value, @Nullable T oldAttributeValue, @NotNull V enumDefinition)
            throws SynchronizationException {
		// A new attribute value is always created; the old value is only read from.
		T attributeValue = createAttributeValue();
        setDefinition(attributeValue, enumDefinition);
        Collection<U> values = getValues(attributeValue);
        Collection<U> specifiedValues = getSpecifiedValues(enumDefinition);
        boolean isMulti = isMulti(enumDefinition);
        if (isMulti) {
			updateMultiEnumeration(values, value, oldAttributeValue, specifiedValues);
		} else {
			// The input is compared to the String ids with equals, so it must be the id string
			// itself, or it never matches and the call throws.
			values.add(findValue(value, specifiedValues));
		}
		return attributeValue;
	}

    private @NotNull U findValue(@NotNull Object id, @NotNull Collection<U> specifiedValues) {
        for (U value : specifiedValues) {
            if (getId(value).equals(id)) {
				return value;
			}
		}
		throw new SynchronizationException("Unsupported enumeration value: " + id);
	}

    /**
     * Removes only the first element with the given id and reports whether one was found.
     */
    private boolean removeEnumValue(@NotNull Collection<U> values, @NotNull String id) {
        for (Iterator<U> iterator = values.iterator(); iterator.hasNext(); ) {
            U value = iterator.next();
            if (id.equals(getId(value))) {
				iterator.remove();
				return true;
			}
		}
		return false;
	}

    private void updateMultiEnumeration(@NotNull Collection<U> values, @NotNull Object value, @Nullable T oldAttributeValue,
            @NotNull Collection<U> specifiedValues) {
        if (oldAttributeValue != null) {
            values.addAll(getValues(oldAttributeValue));
        }
        // noinspection unchecked
        CollectionUpdate<String> enumUpdate = (CollectionUpdate<String>) value;
        // Removals run before additions, so an id that is both removed and added stays selected.
        // For example, old {A,B} with A removed and A added gives B and A.
        for (String id : enumUpdate.getRemoved()) {
			boolean removed = removeEnumValue(values, id);
			if (!removed) {
				throw new SynchronizationException("Can't remove " + id + ". It was not set in multi enumeration.");
			}
        }
        for (String id : enumUpdate.getAdded()) {
            values.add(findValue(id, specifiedValues));
		}
	}

}
