/*
 * Extends an update result with the id of the item that a create produced; the id can still be set
 * after construction.
 */
package com.cydevia.synchronizer.model;

public class CreateResult extends UpdateResult {

    private String createdId;

    /**
     * A null error gives a result with no general error, as for a successful create.
     */
    public CreateResult(String createdId, String error) {
        super(error);
        this.createdId = createdId;
    }

    public CreateResult(String createdId, String errorMessage, Exception exception) {
        super(errorMessage, exception);
        this.createdId = createdId;
    }

    public String getCreatedId() {
        return createdId;
    }

    public void setCreatedId(String id) {
        this.createdId = id;
    }

    /**
     * Hashing and equality use only createdId and ignore the inherited error state, so two results
     * with id "A" but different errors are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (createdId == null ? 0 : createdId.hashCode());
        return result;
    }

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
        CreateResult other = (CreateResult) obj;
        if (createdId == null) {
            if (other.createdId != null) {
                return false;
            }
        } else if (!createdId.equals(other.createdId)) {
            return false;
        }
        return true;
    }
}
