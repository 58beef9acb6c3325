/*
 * Holds the outcome of mapping one item in one direction: the source item, the item mapped from it
 * and the source baseline, all fixed at construction.
 */
package com.cydevia.synchronizer.internal.mapping;

import com.cydevia.synchronizer.configuration.IAttributeMapper;
import com.cydevia.synchronizer.model.TransferItem;

import org.jetbrains.annotations.NotNull;

public class UnidirectionalResultImpl 
        implements IAttributeMapper.UnidirectionalResult {

    @NotNull
    private final TransferItem source;
    @NotNull
    private final TransferItem mapped;
    @NotNull
    private final TransferItem sourceBaseline;
    
    public UnidirectionalResultImpl(@NotNull TransferItem source, @NotNull TransferItem mapped, 
            @NotNull TransferItem sourceBaseline) {
        super();
        this.source = source;
        this.mapped = mapped;
        this.sourceBaseline = sourceBaseline;
    }

    @Override
    @NotNull 
    public TransferItem getSource() {
        return source;
    }
    
    @Override
    @NotNull
    public TransferItem getMapped() {
        return mapped;
    }

    @Override
    @NotNull
    public TransferItem getSourceBaseline() {
        return sourceBaseline;
    }

    /**
     * Only mapped and sourceBaseline take part, here and in equals, so two results with different
     * sources but equal mapped and baseline items are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field hashes as 0 instead of throwing.
        result = prime * result + ((mapped == null) ? 0 : mapped.hashCode());
        result = prime * result + ((sourceBaseline == null) ? 0 : sourceBaseline.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UnidirectionalResultImpl other = (UnidirectionalResultImpl) obj;
        // Two null mapped items count as equal, as do two null baselines.
        if (mapped == null) {
            if (other.mapped != null)
                return false;
        } else if (!mapped.equals(other.mapped))
            return false;
        if (sourceBaseline == null) {
            if (other.sourceBaseline != null)
                return false;
        } else if (!sourceBaseline.equals(other.sourceBaseline))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // The source item is left out of the text as well.
        return "UnidirectionalResultImpl [mapped=" + mapped + ", sourceBaseline=" + sourceBaseline + "]";
    }

}
