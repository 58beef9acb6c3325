/*
 * Records how one item update ended: an optional general error, per-field error messages, a
 * warning flag and an optional exception. Field errors are collected after construction through
 * addError. getError, hasError and toString each combine them with the general error in a
 * different way. isFailed looks only at the general error, while hasError also counts field
 * errors.
 */
package com.cydevia.synchronizer.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents result of particular item update
 *
 */
public class UpdateResult {

    private Map<String, Collection<String>> fieldErrorMap = new HashMap<String, Collection<String>>();;
    private String error;
    private boolean hasWarning;
    private final Exception exception;

    /**
     * @return successful instance
     */
    public static final UpdateResult success() {
        return new UpdateResult(null);
    }

    public UpdateResult(String error) {
        this.error = error;
        this.exception = null;
    }

    public UpdateResult(String message, Exception exception) {
        // The exception text is appended straight after the message with no separator, and a null
        // exception throws here; for example "Save failed: " gives "Save failed:
        // java.io.IOException: disk full".
        this.error = message + exception.toString();
        this.exception = exception;
    }

    public String getError() {
        // For example, a null error and one failure on "title" gives "" followed by "\nFailed to
        // update fields: {title=[msg]}".
        return (error == null ? "" : error) + (fieldErrorMap.isEmpty() ? "" : "\nFailed to update fields: " + fieldErrorMap);
    }

    public Exception getException() {
        return exception;
    }

    public boolean hasError() {
        return error != null || !fieldErrorMap.isEmpty();
    }

    public boolean hasWarning() {
        return hasWarning;
    }

    /**
     * False when only field errors exist, whereas hasError is then true.
     */
    public boolean isFailed() {
        return error != null;
    }

    public void setHasWarning() {
        this.hasWarning = true;
    }

    public void addError(String field, String message) {
        // Creates the field's message list on first use; repeated messages for a field are all
        // kept.
        Collection<String> fieldErrors = fieldErrorMap.get(field);
        if (fieldErrors == null) {
            fieldErrors = new ArrayList<String>();
            fieldErrorMap.put(field, fieldErrors);
        }
        fieldErrors.add(message);
    }

    @Override
    public String toString() {
        if (!hasError()) {
            return "Success.";
        }
        if (error != null) {
            return error;
        }
        return "Failed to update fields :" + fieldErrorMap;
    }

    public Collection<String> getFailedFields() {
        // Returns the map's live key view, so later addError calls show up in it.
        return fieldErrorMap.keySet();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (error == null ? 0 : error.hashCode());
        result = prime * result + (exception == null ? 0 : exception.hashCode());
        result = prime * result + (fieldErrorMap == null ? 0 : fieldErrorMap.hashCode());
        return result;
    }

    /**
     * The warning flag is not compared, matching hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        UpdateResult other = (UpdateResult) obj;
        if (error == null) {
            if (other.error != null) {
                return false;
            }
        } else if (!error.equals(other.error)) {
            return false;
        }
        if (exception == null) {
            if (other.exception != null) {
                return false;
            }
        } else if (!exception.equals(other.exception)) {
            return false;
        }
        if (fieldErrorMap == null) {
            if (other.fieldErrorMap != null) {
                return false;
            }
        } else if (!fieldErrorMap.equals(other.fieldErrorMap)) {
            return false;
        }
        return true;
    }
}
