/*
 * Adds the list of selectable options to a field definition, and lets callers compare definitions
 * with or without those options.
 */
package com.cydevia.synchronizer.model;

import java.util.Collection;

/**
 * Describes available options for option field
 *
 */
public class OptionFieldDefinition extends FieldDefinition {

    private final Collection<Option> availableOptions;

    public OptionFieldDefinition(String key, String label, String type, boolean isReadOnly, boolean isMultiValued, Collection<Option> availableOptions) {
        super(key, label, type, isReadOnly, isMultiValued);
        this.availableOptions = availableOptions;
    }

    public Collection<Option> getAvailableOptions() {
        return availableOptions;
    }

    @Override
    public String toString() {
        return "OptionFieldDefinition [availableOptions=" + availableOptions + ", toString()=" + super.toString() + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Starts from the parent hash so the options only refine it; a null option collection adds
        // 0.
        result = prime * result + (availableOptions == null ? 0 : availableOptions.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The cast below depends on equalsIgnoreOptions having accepted obj; after that, the
        // option collections must both be null or be equal.
        if (!equalsIgnoreOptions(obj)) {
            return false;
        }
        OptionFieldDefinition other = (OptionFieldDefinition) obj;
        if (availableOptions == null) {
            if (other.availableOptions != null) {
                return false;
            }
        } else if (!availableOptions.equals(other.availableOptions)) {
            return false;
        }
        return true;
    }

    /**
     * Compares only what FieldDefinition.equals checks, so two option fields that differ only in
     * their options still match here.
     */
    public boolean equalsIgnoreOptions(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        return true;
    }
}
