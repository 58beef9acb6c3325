package com.cydevia.synchronizer.internal.mapping;

import java.io.Serializable;

/**
 * Parent and position information used for mapping.
 */
public class MappingHierarchy implements Serializable {

    private static final long serialVersionUID = 32024276296967673L;

    /**
     * Value object for a target position. A null predecessor id is a valid value and compares
     * equal to another null.
     */
    public static class Position implements Serializable {
        private static final long serialVersionUID = 7197148124358185375L;

        private final int predecessorOffset;

        private final String knownPredecessorId;

        /**
         *
         * @param knownPredecessorId
         *            null if the object is first within the target parent
         * @param predecessorOffset
         *            Positive number, if the object has been moved down,
         *            negative if moved up.
         */
        public Position(String knownPredecessorId, int predecessorOffset) {
            this.predecessorOffset = predecessorOffset;
            this.knownPredecessorId = knownPredecessorId;
        }

        /**
         * @return the delta value between current and target possition
         */
        public int getPredecessorOffset() {
            return predecessorOffset;
        }

        /**
         * @return the predeccessor id of the workitem, first workitem if null
         */
        public String getKnownPredecessorId() {
            return this.knownPredecessorId;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((knownPredecessorId == null) ? 0 : knownPredecessorId.hashCode());
            // The offset's sign is part of the identity, so moving up 2 (-2) and down 2 (+2) give
            // different positions.
            result = prime * result + predecessorOffset;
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
            Position other = (Position) obj;
            if (knownPredecessorId == null) {
                if (other.knownPredecessorId != null) {
                    return false;
                }
            } else if (!knownPredecessorId.equals(other.knownPredecessorId)) {
                return false;
            }
            if (predecessorOffset != other.predecessorOffset) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Position [predecessorOffset=" + predecessorOffset + ", knownPredecessorId="
                    + knownPredecessorId + "]";
        }

    }

    private final String parent;

    private final Position position;

    /**
     * Transient, so this is always null after deserialization. It is also left out of equals,
     * hashCode and toString.
     */
    private final transient Position sourceBaselinePosition;

    /**
     * Mutable flags that are excluded from equals and hashCode. Both start false in the
     * constructor.
     */
    private boolean forceUpdate;

    private boolean disableUpdate;

    /**
     * @param parent
     *            - null if top level
     */
    public MappingHierarchy(String parent, Position position, Position sourceBaselinePosition) {
        this.parent = parent;
        this.position = position;
        this.sourceBaselinePosition = sourceBaselinePosition;

        this.disableUpdate = false;
        this.forceUpdate = false;
    }

    /** @return parent - null if top level */
    public String getParent() {
        return parent;
    }

    /** @return position */
    public Position getPosition() {
        return position;
    }

    /**
     * Can be null.
     * 
     * @return source baseline position.
     */
    public Position getSourceBaselinePosition() {
        // Null when none was given, and always null on a deserialized instance because the field
        // is transient.
        return sourceBaselinePosition;
    }

    /**
     * 
     * @return true if all delete operations will be rejected (for example
     *         delete Side operation).
     */
    public boolean isForceUpdate() {
        return forceUpdate;
    }

    /**
     * 
     * @param forceUpdate
     *            if true, all delete operations will be rejected (for example
     *            delete Side operation).
     */
    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /**
     * 
     * @return true if no updates will be applied on target side (for example
     *         due to missing write priviledges on target side).
     */
    public boolean isDisableUpdate() {
        return disableUpdate;
    }

    /**
     * 
     *
     * @param disableUpdate
     *            if true, no updates will be applied on target side (for
     *            example due to missing write priviledges on target side).
     */
    public void setDisableUpdate(boolean disableUpdate) {
        this.disableUpdate = disableUpdate;
    }

    /**
     * Only parent and position count here and in equals. Two hierarchies that differ only in the
     * baseline position or the update flags are equal. Keep this method and equals in step.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((parent == null) ? 0 : parent.hashCode());
        result = prime * result + ((position == null) ? 0 : position.hashCode());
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
        MappingHierarchy other = (MappingHierarchy) obj;
        if (parent == null) {
            if (other.parent != null) {
                return false;
            }
        } else if (!parent.equals(other.parent)) {
            return false;
        }
        if (position == null) {
            if (other.position != null) {
                return false;
            }
        } else if (!position.equals(other.position)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "MappingHierarchy [parent=" + parent + ", position=" + position + "]";
    }

}
