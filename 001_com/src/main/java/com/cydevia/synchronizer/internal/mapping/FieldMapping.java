/*
 * Translates one field between a left and a right item definition, writes the translated value
 * into a result item, and records a new baseline value for the source side. mapField uses the
 * target definition's multi-valued flag to pick a single-value or multi-value context. The context
 * reads the source, target and baseline values for the side-specific keys, runs the translator for
 * fromSide, and writes into the result under the target key. The returned translation is then
 * turned into the value stored under the source key in newSourceBaseline. Multi-value contexts
 * merge into a CollectionUpdate that an earlier mapping left under the same target key, instead of
 * overwriting it.
 */
package com.cydevia.synchronizer.internal.mapping;

import com.google.common.base.Preconditions;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.mapping.ITranslator;
import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.Direction;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.model.TransferItem;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldMapping
{
    private final Direction direction;
    private final Direction primaryDirection;
    private final FieldDefinition left;
    private final FieldDefinition right;
    private final ITranslator<?> leftTranslator;
    private final ITranslator<?> rightTranslator;
    private final ISynchronizationContext context;

    public FieldMapping(@NotNull FieldDefinition left,
            @NotNull FieldDefinition right,
            @NotNull Direction direction,
            @Nullable Direction primaryDirection,
            @NotNull ISynchronizationContext context,
            @Nullable ITranslator<?> leftTranslator,
            @Nullable ITranslator<?> rightTranslator)
    {
        this.left = Preconditions.checkNotNull(left);
        this.right = Preconditions.checkNotNull(right);
        this.direction = Preconditions.checkNotNull(direction);
        // A null primaryDirection passes this check and is replaced by LEFT_TO_RIGHT on the next
        // line, so after construction primaryDirection always names exactly one winning side for
        // conflicts.
        Preconditions.checkArgument(primaryDirection != Direction.BIDIRECTIONAL, "primaryDirection BIDIRECTIONAL is not allowed.");
        this.primaryDirection = primaryDirection == null ? Direction.LEFT_TO_RIGHT : primaryDirection;
        this.leftTranslator = leftTranslator;
        this.rightTranslator = rightTranslator;
        this.context = context;
    }

    @NotNull
    public String getLeft()
    {
        return left.getKey();
    }

    @NotNull
    public String getRight()
    {
        return right.getKey();
    }

    @NotNull
    public Direction getDirection()
    {
        return direction;
    }

    @Nullable
    public Direction getPrimaryDirection()
    {
        return primaryDirection;
    }

    public void mapField(@NotNull TransferItem source,
            @Nullable Map<String, Object> sourceBaseline,
            @Nullable TransferItem targetItem,
            @Nullable Map<String, Object> targetBaseline,
            @NotNull TransferItem result,
            @NotNull Side fromSide,
            @NotNull Map<String, Object> newSourceBaseline)
    {
        // The target is the definition opposite fromSide, and its multi-valued flag decides the
        // context type. A single-valued source can therefore still feed a multi-valued target.
        final FieldDefinition targetDefinition = (fromSide == Side.LEFT) ? right : left;
        final FieldMappingContext fieldMappingContext;
        if (targetDefinition.isMultiValued())
            fieldMappingContext = new MultiValueMappingContext(fromSide, source, sourceBaseline, targetItem, targetBaseline, result);
        else
            fieldMappingContext = new SingleValueMappingContext(fromSide, source, sourceBaseline, targetItem, targetBaseline, result);

        // executeMapping writes into result as a side effect. The returned translation is only
        // used here to derive the new source baseline.
        final TranslationResult<?> translationResult = fieldMappingContext.executeMapping();

        // The baseline is stored under the source-side key because newSourceBaseline describes the
        // source item. For example, mapping from RIGHT stores under the right definition's key.
        newSourceBaseline.put(
                fieldMappingContext.fromKey,
                loadMappedSourceBaseline(fieldMappingContext.sourceValue, fieldMappingContext.sourceBaselineValue, fieldMappingContext.targetValue,
                        fromSide, translationResult.getResultValue()));
    }

    private Object loadMappedSourceBaseline(@Nullable final Object sourceValue,
            @Nullable final Object sourceBaselineValue,
            @Nullable final Object targetValue,
            @NotNull final Side fromSide,
            @Nullable Object resultValue)
    {
        // The reverse translator is the one for the opposite side: rightTranslator when mapping
        // from LEFT, leftTranslator when mapping from RIGHT. It can be null, and then a collection
        // result falls through to storing sourceValue.
        final ITranslator<?> reverseTranslator = (fromSide == Side.LEFT) ? rightTranslator : leftTranslator;
        final Object mappedSourceBaselineValue;

        // A null translation result stores a null baseline, whatever the source value was.
        if (resultValue == null)
            mappedSourceBaselineValue = null;
        else if (resultValue instanceof CollectionUpdate && reverseTranslator != null)
        {
            // Apply the update to the target value and translate the result back to the source side:
            // - added entries which are not in source are not persisted,
            // - entries present in source are not removed.
            CollectionUpdate<?> update = (CollectionUpdate<?>) resultValue;
            // applyTo yields the collection the target would hold after this update. That
            // collection is then translated back relative to the source baseline.
            resultValue = update.applyTo(targetValue);

            TranslationResult<?> reverse = reverseTranslator.translateUnidirectional(resultValue, sourceBaselineValue);
            if (reverse.getResultValue() instanceof CollectionUpdate)
            {
                CollectionUpdate<?> reverseUpdate = (CollectionUpdate<?>) reverse.getResultValue();
                // Worked example: source {a,b}, reverse update adds {a,c} and removes {b,d}. Added
                // becomes {a} and removed becomes {d}. A null source clears all additions and
                // leaves the removals as they are.
                if (sourceValue == null)
                    reverseUpdate.getAdded().clear();
                else
                {
                    reverseUpdate.getAdded().retainAll((Collection<?>) sourceValue);
                    reverseUpdate.getRemoved().removeAll((Collection<?>) sourceValue);
                }
                // The stored baseline is the CollectionUpdate itself, not a full collection.
                mappedSourceBaselineValue = reverseUpdate;
            }
            else
                mappedSourceBaselineValue = sourceValue;
        }
        else
            mappedSourceBaselineValue = sourceValue;
        return mappedSourceBaselineValue;
    }

    /**
     * Holds the values for one mapField call. Keys and values are resolved once from fromSide in
     * the constructor, so every step of a mapping sees the same snapshot of source, target and
     * both baselines.
     */
    private abstract class FieldMappingContext
    {
        @NotNull
        protected final Side fromSide;
        @NotNull
        protected final String fromKey;
        @NotNull
        protected final String targetKey;
        @NotNull
        protected final TransferItem result;
        @Nullable
        protected final Object sourceValue;
        @Nullable
        protected final Object sourceBaselineValue;
        @Nullable
        protected final Object targetValue;
        @Nullable
        protected final Object targetBaselineValue;

        protected FieldMappingContext(@NotNull Side fromSide,
                @NotNull TransferItem source,
                @Nullable Map<String, Object> sourceBaseline,
                @Nullable TransferItem targetItem,
                @Nullable Map<String, Object> targetBaseline,
                @NotNull TransferItem result)
        {
            this.fromSide = fromSide;
            this.result = result;

            this.fromKey = (fromSide == Side.LEFT) ? left.getKey() : right.getKey();
            final FieldDefinition targetDefinition = (fromSide == Side.LEFT) ? right : left;

            this.targetKey = targetDefinition.getKey();

            // The source item is required, but targetItem and both baselines may be null; a
            // missing item or key simply yields a null value.
            this.sourceValue = source.getValues().get(fromKey);
            this.targetValue = (targetItem == null) ? null : targetItem.getValues().get(targetKey);

            this.sourceBaselineValue = (sourceBaseline == null) ? null : sourceBaseline.get(fromKey);
            this.targetBaselineValue = (targetBaseline == null) ? null : targetBaseline.get(targetKey);
        }

        @NotNull
        public ITranslator<?> getTranslator()
        {
            ITranslator<?> translator;
            // Only the translator for fromSide is used. A missing one raises
            // SynchronizationException on the first translation rather than at construction.
            translator = (fromSide == Side.LEFT) ? leftTranslator : rightTranslator;
            if (translator == null)
                throw new SynchronizationException("No translator from " + fromSide);
            return translator;
        }

        @NotNull
        public TranslationResult<?> translate()
        {
            final TranslationResult<?> translationResult;
            // Bidirectional translation gets both baselines so changes on each side can be
            // detected. Unidirectional translation ignores the baselines and compares the source
            // directly with the current target value.
            if (direction == Direction.BIDIRECTIONAL)
                translationResult = getTranslator()
                        .translateBidirectional(sourceBaselineValue, sourceValue, targetBaselineValue, targetValue);
            else
                translationResult = getTranslator().translateUnidirectional(sourceValue, targetValue);
            return translationResult;
        }

        @Nullable
        public Object getResultValue()
        {
            // Reads what is already in the result under the target key, which may have been
            // written by an earlier mapping that shares that key.
            return result.getValue(targetKey);
        }

        public void setResultValue(@Nullable Object value)
        {
            result.put(targetKey, value);
        }

        /**
         * Executes simple translation handling the possibility of the conflict.
         */
        public TranslationResult<?> createSingleValueResult()
        {
            TranslationResult<?> translationResult = translate();
            Object resultValue = translationResult.getResultValue();
            // Results that are not modifications leave the result untouched. For a conflict from
            // the non-primary side, both field keys and the side opposite fromSide are passed to
            // the conflict log, and nothing is written.
            if (translationResult.isModification())
            {
                // Write only if this is not a conflict or the source side is the primary one,
                // otherwise report the conflict.
                if (!translationResult.isConflict() || primaryDirection.isFrom(fromSide))
                    setResultValue(resultValue);
                else
                    context.getConflictLog().reportConflict(left.getKey(), right.getKey(), fromSide.getOtherSide());
            }
            return translationResult;
        }

        /**
         * Maps the field value into the result item.
         */
        @NotNull
        public abstract TranslationResult<?> executeMapping();
    }

    /**
     * Plain fields: one translation, written with the conflict rule of createSingleValueResult.
     */
    private class SingleValueMappingContext extends FieldMappingContext
    {

        protected SingleValueMappingContext(Side fromSide,
                TransferItem source,
                Map<String, Object> sourceBaseline,
                TransferItem targetItem,
                Map<String, Object> targetBaseline,
                TransferItem result)
        {
            super(fromSide, source, sourceBaseline, targetItem, targetBaseline, result);
        }

        @NotNull
        @Override
        public TranslationResult<?> executeMapping()
        {
            return createSingleValueResult();
        }
    }

    /**
     * Collection fields: the translation must be a CollectionUpdate, and it is merged with any
     * update already in the result under the same target key.
     */
    private class MultiValueMappingContext extends FieldMappingContext
    {
        /**
         * Stays null when the result had no value or a value that was not a CollectionUpdate.
         * Either null field sends mapMultiValued to addCollectionValue, which overwrites instead
         * of merging.
         */
        private CollectionUpdate<?> previousUpdate;
        private Collection<Object> targetCollection;

        protected MultiValueMappingContext(@NotNull Side fromSide,
                @NotNull TransferItem source,
                @Nullable Map<String, Object> sourceBaseline,
                @Nullable TransferItem targetItem,
                @Nullable Map<String, Object> targetBaseline,
                @NotNull TransferItem result)
        {
            super(fromSide, source, sourceBaseline, targetItem, targetBaseline, result);
            // previous and target values are reused for merging,
            // so they are validated once on context creation.
            final Object previousValue = getResultValue();
            if (previousValue != null)
                if (previousValue instanceof CollectionUpdate<?>)
                    previousUpdate = (CollectionUpdate<?>) previousValue;
                else {
                    context.getLogger().error(String.format(
                            "Invalid previousValue for multi value field mapping, merging is disabled. previousValue = %s",
                            previousValue));
                }

            // A missing target value is treated as an empty set so relative updates can still be
            // computed. A non-collection target leaves targetCollection null.
            if (targetValue == null)
                targetCollection = new LinkedHashSet<Object>();
            else if (targetValue instanceof Collection<?>)
                targetCollection = (Collection<Object>) targetValue;
            else {
                context.getLogger().error(String.format(
                        "Invalid targetValue for multi value field mapping, merging is disabled. targetValue = %s",
                        targetValue));
            }
        }

        @NotNull
        @Override
        public TranslationResult<?> executeMapping()
        {
            return mapMultiValued();
        }

        @NotNull
        private TranslationResult<?> mapMultiValued()
        {
            final Object previousValue = getResultValue();
            // Any missing piece for merging means the new update simply replaces whatever is under
            // the target key.
            if (previousValue == null || previousUpdate == null || targetCollection == null)
                return addCollectionValue();

            final TranslationResult<?> translationResult = translate();
            final Object resultValue = translationResult.getResultValue();
            // A non-update result is logged and ignored, so the previous update stays in the
            // result unchanged.
            if (!(resultValue instanceof CollectionUpdate<?>))
            {
                context.getLogger().error(String.format(
                        "Invalid translation result %s for multi value attribute, value will be ignored.",
                        resultValue));
                return translationResult;
            }

            @SuppressWarnings("unchecked")
            CollectionUpdate<Object> collectionUpdate = (CollectionUpdate<Object>) resultValue;
            @SuppressWarnings("unchecked")
            CollectionUpdate<Object> previousCollectionUpdate = (CollectionUpdate<Object>) this.previousUpdate;

            final CollectionUpdate<Object> merged;
            // The bidirectional merge needs a full translation against the already-updated target.
            // The unidirectional merge works by set union on the plain target.
            if (direction == Direction.BIDIRECTIONAL)
            {
                // Load full translation result and merge it with previous result.
                CollectionUpdate<Object> fullCollectionUpdate = loadRelativeUpdate();
                merged = mergeBidirectional(previousCollectionUpdate, collectionUpdate, fullCollectionUpdate);
            }
            else
                merged = mergeUnidirectional(previousCollectionUpdate, collectionUpdate, targetCollection);

            setResultValue(merged);

            return translationResult;
        }

        @NotNull
        private CollectionUpdate<Object> loadRelativeUpdate()
        {
            // Applies the earlier update to the target first, so the full translation states what
            // the source still adds relative to the collection as earlier mappings leave it.
            Collection<?> updatedCollection = previousUpdate.applyTo(targetCollection);
            TranslationResult<CollectionUpdate<Object>> fullTranslationResult =
                    (TranslationResult<CollectionUpdate<Object>>) getTranslator().translateBidirectional(
                    sourceBaselineValue,
                    sourceValue,
                    targetBaselineValue,
                    updatedCollection);

            return fullTranslationResult.getResultValue();
        }

        /**
         * Sets the collection update as result when there is no previous result to merge with.
         * @return the translation result
         */
        @NotNull
        private TranslationResult<?> addCollectionValue()
        {
            final TranslationResult<?> translationResult = translate();
            final Object resultValue = translationResult.getResultValue();
            if (resultValue instanceof CollectionUpdate<?>)
                setResultValue(resultValue);
            else {
                context.getLogger().error(String.format(
                        "Invalid colection update %s will be ignored.",
                        resultValue));
            }
            return translationResult;
        }

        @NotNull
        private CollectionUpdate<Object> mergeBidirectional(@NotNull CollectionUpdate<Object> previousCollectionUpdate,
                @NotNull CollectionUpdate<Object> collectionUpdate,
                @NotNull CollectionUpdate<Object> fullCollectionUpdate)
        {
            // Merge the current update into the previous one; entries still added
            // by the full update are not removed.
            previousCollectionUpdate.getAdded().addAll(collectionUpdate.getAdded());
            previousCollectionUpdate.getRemoved().addAll(collectionUpdate.getRemoved());
            // Example: previous removed {x}, the current update removes nothing, and the full
            // update adds {x}. x leaves removed, so an earlier removal cannot cancel an entry this
            // source still adds.
            previousCollectionUpdate.getRemoved().removeAll(fullCollectionUpdate.getAdded());
            // Clean intersections of the added and removed sets.
            previousCollectionUpdate.getAdded().removeAll(previousCollectionUpdate.getRemoved());
            previousCollectionUpdate.getRemoved().removeAll(previousCollectionUpdate.getAdded());
            return previousCollectionUpdate;
        }

        @NotNull
        private CollectionUpdate<Object> mergeUnidirectional(@NotNull CollectionUpdate<Object> previousCollectionUpdate,
                @NotNull CollectionUpdate<Object> collectionUpdate,
                @NotNull Collection<Object> targetCollection)
        {
            // Apply both updates to the target collection, unite the results
            // and compute the update relative to the target collection.
            Collection<Object> previousCollection = new LinkedHashSet<Object>(targetCollection);
            previousCollection.addAll(previousCollectionUpdate.getAdded());
            previousCollection.removeAll(previousCollectionUpdate.getRemoved());

            Collection<Object> currentCollection = new LinkedHashSet<Object>(targetCollection);
            currentCollection.addAll(collectionUpdate.getAdded());
            currentCollection.removeAll(collectionUpdate.getRemoved());

            previousCollection.addAll(currentCollection);

            // LinkedHashSet keeps insertion order, so added entries come out in the order target,
            // previous, current.
            Collection<Object> addedCollection = new LinkedHashSet<Object>(previousCollection);
            addedCollection.removeAll(targetCollection);

            Collection<Object> removedCollection = new LinkedHashSet<Object>(targetCollection);
            removedCollection.removeAll(previousCollection);

            return new CollectionUpdate<Object>(addedCollection, removedCollection);
        }
    }
}
