/*
 * Runs one two-way synchronization between a left and a right system through their proxies.
 * execute opens a persistence operation, and preExecute loads the baseline provider and connection
 * map from it, collects the required fields and builds the per-side contexts and a PairBuilder.
 * Items are then fetched, paired, recreated where their partner vanished, mapped by
 * MultiItemMapping, sent left-to-right and then right-to-left, and items whose partner was deleted
 * are removed. Update results are matched to mapped items by list index, and failed items are
 * dropped from those index-aligned lists so the baseline hook records only what succeeded. The
 * setters and addPostProcessingActions must run before execute, and close nulls the working state
 * so any later access throws IllegalStateException.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.synchronizer.IAction;
import com.cydevia.synchronizer.IBaselineProvider;
import com.cydevia.synchronizer.IConnectionMap;
import com.cydevia.synchronizer.IDependencyManager;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.IMapping;
import com.cydevia.synchronizer.IPersistence;
import com.cydevia.synchronizer.IPersistenceOperation;
import com.cydevia.synchronizer.IPostProcessingAction;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.ISynchronizationHook;
import com.cydevia.synchronizer.ISynchronizationResult;
import com.cydevia.synchronizer.ISynchronizationTask;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.SynchronizationStatistics;
import com.cydevia.synchronizer.configuration.IAttributeMapper;
import com.cydevia.synchronizer.model.CreateResult;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SynchronizationTask implements ISynchronizationTask {

    /**
     * Nullable because close sets it to null; getLeftProxy turns a null into
     * IllegalStateException.
     */
    @Nullable
    private IProxy left;
    @Nullable
    private IProxy right;
    @Nullable
    private final IMapping mapping;
    /**
     * Filled in preExecute from the attribute mapper's required left fields plus the extra keys of
     * each post-processing action; the same set object becomes the left SideContext's fields.
     */
    @Nullable
    private Collection<String> fieldsLeft;
    @Nullable
    private Collection<String> fieldsRight;

    /**
     * Set in preExecute to a single-element list holding the baseline provider, so afterUpdate on
     * that provider is the only hook call after each direction.
     */
    @Nullable
    private Collection<ISynchronizationHook> hooks;

    @NotNull
    private final ISynchronizationContext context;

    @NotNull
    private final ILogger logger;
    @Nullable
    private SideContext leftContext;
    @Nullable
    private SideContext rightContext;
    @Nullable
    private IConnectionMap connectionMap;
    /**
     * When set, it replaces the proxy delete for the left side, whatever the mapping's delete
     * direction says.
     */
    @Nullable
    private IAction leftDeleteAction;

    /**
     * Passed to the PairBuilder in preExecute, so it only takes effect if set before execute.
     */
    private boolean reAddMissing;

    @Nullable
    private Collection<IPostProcessingAction> postProcessingActions = new ArrayList<IPostProcessingAction>();
    @Nullable
    private MultiItemMapping multiItemMapping;
    @NotNull
    private final String leftSystemId;
    @NotNull
    private final String rightSystemId;
    @Nullable
    private IPersistence persistence;
    @Nullable
    private IPersistenceOperation persistenceOperation;

    private final String projectId;

    @Nullable
    private PairBuilder pairBuilder;

    @Nullable
    private Collection<String> externalProjectIds;

    /**
     * Like reAddMissing, read only when preExecute builds the PairBuilder.
     */
    private boolean deleteOutOfScope;

    /**
     * Groups everything the sync needs about one side, so the same update and delete code can run
     * for either direction by swapping the from and to contexts.
     */
    private class SideContext {
        /** The type of the side. */
        public Side side;

        /** The sides proxy implementation. */
        public IProxy proxy;

        /** The system id of this side. */
        public String systemId;

        /** The fields on this side. */
        public Collection<String> fields;

        /** The statistics of this synchronization */
        public final SynchronizationResult synchronizationResult = new SynchronizationResult();

        /**
         * Stores the given fields collection itself, so later additions to fieldsLeft or
         * fieldsRight are visible here.
         */
        public SideContext(Side side, IProxy proxy, String systemId, Collection<String> fields) {
            this.side = side;
            this.proxy = proxy;
            this.fields = fields;
            this.systemId = systemId;
        }

        /**
         * Add a connection for the item with id sourceId to targetId.
         * The connection is added to this side (FROM side).
         * 
         * @param sourceId the id of the item on the source
         * @param targetId the id of the item on the target
         */
        public void addConnection(String sourceId, String targetId) {
            // Uses the outer task's connectionMap, which exists only after preExecute; calling
            // this earlier or after close fails in ObjectUtils.notNull.
            ObjectUtils.notNull(connectionMap).addConnection(sourceId, targetId, side);
        }
    }

    /**
     * Only copies references and builds the MultiItemMapping; no persistence operation, connection
     * data or side contexts exist until execute runs.
     */
    public SynchronizationTask(
            @NotNull SystemContext left,
            @NotNull SystemContext right,
            @NotNull String projectId,
            @NotNull Collection<String> externalProjectIds,
            @NotNull IMapping mapping,
            @NotNull SingletonContext singletonContext) {

        this.left = left.getProxy();
        this.right = right.getProxy();
        this.leftSystemId = left.getSystemId();
        this.rightSystemId = right.getSystemId();
        this.persistence = singletonContext.getPersistence();
        this.mapping = mapping;
        this.context = singletonContext.getContext();
        this.projectId = projectId;
        this.externalProjectIds = externalProjectIds;

        this.logger = context.getLogger();
        this.multiItemMapping = new MultiItemMapping(context, mapping.getAttributeMapper());
    }

    @Deprecated
    public SynchronizationTask(
                    IProxy left,
                    IProxy right,
                    String leftSystemId,
                    String rightSystemId,
                    IPersistence persistence,
                    String projectId,
                    IMapping mapping,
                    ISynchronizationContext context) {
        // Wraps the loose arguments into the newer context objects and passes an empty list, so no
        // external project ids are used when loading connections.
        this(
                new SystemContext(leftSystemId, left),
                new SystemContext(rightSystemId, right),
                projectId,
                Collections.EMPTY_LIST,
                mapping,
                new SingletonContext(persistence, context));
    }

    /**
     * Must run after execute has created persistenceOperation; checkClosed throws
     * IllegalStateException otherwise.
     */
    private void preExecute() {
        IPersistenceOperation persistenceOperation = checkClosed(this.persistenceOperation);

        // setup baselines
        IBaselineProvider baselineProvider = persistenceOperation.getBaselineProvider(leftSystemId, rightSystemId);
        // Stored in the shared context so other components can read the baselines during this run;
        // execute clears it again in its finally block.
        context.setBaselineProvider(baselineProvider);

        // load connection data
        context.setConnectionMap(
                persistenceOperation.getConnectionMap(
                        leftSystemId,
                        rightSystemId,
                        checkClosed(externalProjectIds)));
        // Kept locally as well so SideContext.addConnection and removeConnections can reach it
        // without going through the context.
        this.connectionMap = context.getConnectionMap();

        // initialize and fill content
        fieldsLeft = new HashSet<String>(getMapping().getAttributeMapper().getRequiredFields(Side.LEFT));
        // Copied into fresh HashSets so the post-processing keys added below do not change the
        // attribute mapper's collections.
        fieldsRight = new HashSet<String>(getMapping().getAttributeMapper().getRequiredFields(Side.RIGHT));
        // Actions added after this point still run in synchronize, but their extra keys are not
        // fetched.
        for (IPostProcessingAction action : checkClosed(postProcessingActions)) {
            getFields(Side.LEFT).addAll(action.getAdditionalKeysLeft(getLeftProxy()));
            getFields(Side.RIGHT).addAll(action.getAdditionalKeysRight(getRightProxy()));
        }

        // Built after the field sets are complete, because each SideContext keeps a reference to
        // its side's set.
        leftContext = new SideContext(Side.LEFT, left, leftSystemId, fieldsLeft);
        rightContext = new SideContext(Side.RIGHT, right, rightSystemId, fieldsRight);

        hooks = Arrays.asList(baselineProvider);

        // Captures the current reAddMissing and deleteOutOfScope values; changing them after this
        // call has no effect on this run.
        pairBuilder = new PairBuilder(ObjectUtils.notNull(connectionMap), reAddMissing, deleteOutOfScope);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.synchronizer.ISynchronizationTask#execute()
     */
    public void execute() {
        // A new persistence operation is opened per run and always closed in the finally block,
        // even if preExecute or the sync throws.
        persistenceOperation = checkClosed(persistence).createOperation(projectId);
        try {
            preExecute();
            String syncTarget = getRightProxy().getTargetName();
            // Falls back to the right system id when the right proxy reports no target name.
            logger.info("Synchronizing to " + (syncTarget == null ? getRightContext().systemId : syncTarget) + ".");

            context.currentTask(this);
            context.currentSystem(getLeftContext().systemId, getRightContext().systemId);

            // The LinkedHashSet drops duplicates by TransferItem equality while keeping the order
            // the proxy returned.
            Collection<TransferItem> leftItems = new LinkedHashSet<TransferItem>(getLeftProxy().getScopeItems(
                    getLeftContext().fields));
            Collection<TransferItem> rightItems = new LinkedHashSet<TransferItem>(getRightProxy().getScopeItems(
                    getRightContext().fields));
            // Non-synchronizable fields do not stop the run; they only mark that side's result as
            // having warnings.
            if (getLeftProxy().hasNonSynchronizableFields())
                getLeftContext().synchronizationResult.setHasWarnings();
            if (getRightProxy().hasNonSynchronizableFields())
                getRightContext().synchronizationResult.setHasWarnings();

            synchronize(leftItems, rightItems);
        } finally {
            persistenceOperation.close();
            // Clears the per-run baseline provider and connection map from the shared context, so
            // they do not outlive the closed persistence operation.
            context.setBaselineProvider(null);
            context.setConnectionMap(null);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.synchronizer.ISynchronizationTask#execute(java.util.Collection, java.util.Collection)
     */
    public void execute(Collection<String> leftIds, Collection<String> rightIds) {
        persistenceOperation = checkClosed(persistence).createOperation(projectId);
        try {
            preExecute();

            context.currentTask(this);
            context.currentSystem(getLeftContext().systemId, getRightContext().systemId);

            Collection<TransferItem> leftItems = new LinkedHashSet<TransferItem>(getLeftProxy().getItems(
                    leftIds,
                    getLeftContext().fields));
            Collection<TransferItem> rightItems = new LinkedHashSet<TransferItem>(getRightProxy().getItems(
                    rightIds,
                    getRightContext().fields));

            synchronize(leftItems, rightItems);
        } finally {
            persistenceOperation.close();
        }
    }

    /**
     * Find updates to bring sides in sync
     * 
     * @param leftItems the items on the left side
     * @param rightItems the items on the right side
     */
    private void synchronize(Collection<TransferItem> leftItems, Collection<TransferItem> rightItems) {
        // Splits the items into connected pairs, new items per side and single items whose partner
        // has to be checked.
        LoadPairsResult load = checkClosed(pairBuilder).loadPairs(leftItems, rightItems);

        logger.info("New items from Cydevia:\t" + load.newLeft.size());
        logger.info("New items from right side:\t" + load.newRight.size());

        // Both execute paths run a full, not partial, mapping.
        update(load, false);

        logger.info("Results of synchronization in Cydevia:");
        getLeftContext().synchronizationResult.log(logger);
        logger.info("Results of synchronization on right side:");
        getRightContext().synchronizationResult.log(logger);

        // Post-processing runs after both directions and the deletions, receiving this task so it
        // can read proxies, mapping and results.
        for (IPostProcessingAction action : checkClosed(postProcessingActions)) {
            action.execute(this);
        }
    }

    @NotNull
    private Collection<String> getFields(Side fromSide) {
        // Returns the live set, so callers that add to it change the fields later fetched for that
        // side.
        return checkClosed(fromSide == Side.LEFT ? fieldsLeft : fieldsRight);
    }

    /**
     * Create new items on both ends, check for modified items and update.
     * Finally delete items on both ends for deleted items
     */
    private void update(LoadPairsResult loadPairs, boolean isPartial) {
        // Right-side single items are checked against the left proxy; the returned list is treated
        // as items deleted on the left, which is what later drives deletion on the right.
        List<TransferItem> deletedOnLeft = checkClosed(pairBuilder).loadMissing(
                loadPairs.pairs,
                loadPairs.singleRight,
                getRightContext().side,
                new LoadContext(getLeftContext().proxy, getLeftContext().fields));
        List<TransferItem> deletedOnRight = checkClosed(pairBuilder).loadMissing(
                loadPairs.pairs,
                loadPairs.singleLeft,
                getLeftContext().side,
                new LoadContext(getRightContext().proxy, getRightContext().fields));

        // Must run before the mapping, because recreation moves items into newLeft or newRight,
        // which executeMapping then creates on the other side.
        recreate(loadPairs, deletedOnLeft, deletedOnRight);

        // log the number of pairs to be synchronized
        logger.info("Items to be synchronized:\t" + loadPairs.pairs.size());

        MultiItemMapping.MultiItemMappingResult mappingResult = checkClosed(multiItemMapping).executeMapping(
                loadPairs,
                getMapping().getCreateDirection(),
                isPartial);

        // synchronize
        update(mappingResult, getLeftContext(), getRightContext());
        // Left-to-right runs first, then right-to-left; each direction sends only the update items
        // the mapping produced for its target side.
        update(mappingResult, getRightContext(), getLeftContext());

        // Crossed on purpose: items whose partner vanished on the right are deleted on the left,
        // and vice versa.
        deleteItems(getLeftContext(), loadIds(deletedOnRight));
        deleteItems(getRightContext(), loadIds(deletedOnLeft));
    }

    /**
     * Recreate deleted items on the left or the right side.
     * 
     * @param loadPairs Loaded pairs
     * @param deletedOnLeft Items deleted on the left side
     * @param deletedOnRight Item deleted on the right side
     */
    private void recreate(
            LoadPairsResult loadPairs,
            List<TransferItem> deletedOnLeft,
            List<TransferItem> deletedOnRight) {
        // With no create direction nothing is recreated, and all missing items go on to
        // deleteItems.
        if (getMapping().getCreateDirection() != null) {
            if (getMapping().getCreateDirection().isFrom(Side.LEFT)) {
                recreateRight(loadPairs, deletedOnRight);
            }
            if (getMapping().getCreateDirection().isFrom(Side.RIGHT)) {
                recreateLeft(loadPairs, deletedOnLeft);
            }
        }
    }

    /**
     * Recreate all items deleted on the left side, if there is no deleteDirection to the right.
     * Remove connection to the right side and add item to newRight.
     * 
     * @param loadPairs Loaded pairs
     * @param deletedOnLeft Items deleted on the left side
     */
    private void recreateLeft(@NotNull final LoadPairsResult loadPairs, @NotNull final List<TransferItem> deletedOnLeft) {
        // A delete direction towards the right means the left deletion should be propagated, so
        // recreation is skipped.
        if (getMapping().getDeleteDirection() == null || !getMapping().getDeleteDirection().isTo(Side.RIGHT)) {
            if (!deletedOnLeft.isEmpty()) {
                logger.info("Recreating items deleted in Cydevia:\t" + deletedOnLeft.size());
                // The old connection is removed first, so the item is created again as new rather
                // than paired with the deleted one.
                removeConnections(deletedOnLeft, Side.RIGHT);
                loadPairs.newRight.addAll(deletedOnLeft);
            }
        }
    }

    /**
     * Recreate all items deleted on the right side, if there is no deleteDirection to the left.
     * Remove connection to the left side and add item to newLeft.
     * 
     * @param loadPairs Loaded pairs
     * @param deletedOnRight Items deleted on the right side
     */
    private void recreateRight(@NotNull final LoadPairsResult loadPairs, @NotNull final List<TransferItem> deletedOnRight) {
        // Mirror of recreateLeft: a delete direction towards the left means the right deletion
        // should be propagated, so recreation is skipped.
        if (getMapping().getDeleteDirection() == null || !getMapping().getDeleteDirection().isTo(Side.LEFT)) {
            if (!deletedOnRight.isEmpty()) {
                logger.info("Recreating items deleted on right side:\t" + deletedOnRight.size());
                removeConnections(deletedOnRight, Side.LEFT);
                // These left items go into newLeft so that the mapping creates them anew on the
                // right.
                loadPairs.newLeft.addAll(deletedOnRight);
            }
        }
    }

    /**
     * Removes connections to items on a given side.
     * 
     * @param items connections of these items will be deleted
     * @param side remove connections to this side
     */
    private void removeConnections(List<TransferItem> items, Side side) {
        for (TransferItem transferItem : items) {
            // Deletes the connection per item id in the connection map; checkClosed fails if
            // called after close.
            checkClosed(connectionMap).deleteConnection(transferItem.getId(), side);
        }
    }

    /**
     * An empty id list does nothing. For the left side a set leftDeleteAction takes precedence;
     * otherwise the proxy delete runs only if the delete direction points to this side, and if
     * neither applies the ids are left alone.
     */
    private void deleteItems(SideContext sideContext, List<String> deletedIds) {
        if (!deletedIds.isEmpty()) {
            logger.info(
                    "Items to be deleted "
                    + (sideContext.side == Side.LEFT ? " in Cydevia" : " from right")
                    + ":\t" + deletedIds.size());

            if (sideContext.side == Side.LEFT && leftDeleteAction != null) {
                try {
                    leftDeleteAction.execute(getLeftProxy(), deletedIds);
                    logger.info("Executed delete action " + leftDeleteAction + " for " + deletedIds);
                } catch (Exception e) {
                    logger.error("Failed to execute delete action " + leftDeleteAction + " for " + deletedIds, e);
                }
            } else if (getMapping().getDeleteDirection() != null && getMapping().getDeleteDirection().isTo(sideContext.side)) {
                // Results are read by index, so result i belongs to deletedIds.get(i).
                List<UpdateResult> deleteResult = sideContext.proxy.delete(new ArrayList<String>(deletedIds));

                for (int i = 0; i < deleteResult.size(); i++) {
                    UpdateResult result = deleteResult.get(i);
                    // Builds the middle of a quoted message: for id A in system S the error reads
                    // "Failed to delete 'A' in 'S'".
                    String item = deletedIds.get(i) + "' in '" + sideContext.systemId;

                    if (result.hasError()) {
                        logger.error("Failed to delete '" + item + "': " + result.getError());
                    } else {
                        logger.info(item + " successfully deleted.");
                    }
                }
            }
        }
    }

    /**
     * Keeps the input order, so the ids match the order of the deleted items.
     */
    private List<String> loadIds(Collection<TransferItem> singleItems) {
        List<String> ids = new ArrayList<String>(singleItems.size());
        for (TransferItem singleItem : singleItems) {
            ids.add(singleItem.getId());
        }
        return ids;
    }

    /**
     * Handles one direction: records statistics for the source side, sends the mapped items to the
     * target, processes the results and then updates the baselines. The ids of newly created items
     * are returned.
     */
    private Collection<String> update(
            @NotNull MultiItemMapping.MultiItemMappingResult mappingResult,
            @NotNull SideContext from,
            @NotNull SideContext to) {

        from.synchronizationResult.setUnchanged(
                mappingResult.getEmptySourceItems(from.side));
        from.synchronizationResult.setSourceItems(mappingResult.getSourceItems(from.side));

        List<TransferItem> mappedItems = mappingResult.getUpdateItemsFor(to.side);

        logger.info(
                "Items to be created/updated "
                        + (to.side == Side.LEFT ? "in Cydevia" : "on right side")
                        + ":\t" + mappedItems.size());

        Collection<String> createdIds;
        if (mappedItems.isEmpty()) {
            // Nothing is sent when the list is empty, but the baseline hook below is still called.
            createdIds = Collections.emptyList();
        } else {
            createdIds = processUpdateResults(sendUpdate(to, mappedItems), mappingResult, from, to);
        }

        // Baselines are collected after processUpdateResults, so failed items it removed are not
        // recorded.
        List<TransferItem> allSourceItems =
                new ArrayList<TransferItem>(mappingResult.getFilledSourceBaselines(from.side));
        allSourceItems.addAll(mappingResult.getEmptySourceBaselines(from.side));

        // update baseline
        for (ISynchronizationHook hook : checkClosed(hooks)) {
            // afterUpdate gets the source fields and the target side, so the hook can store
            // baselines for this direction.
            hook.afterUpdate(mappedItems, allSourceItems, getFields(from.side), to.side);
        }

        return createdIds;
    }

    /**
     * The results list, the from-side filled baselines and the to-side updates and update items
     * are parallel lists indexed by i.
     */
    private Collection<String> processUpdateResults(
            @NotNull List<UpdateResult> results,
            @NotNull MultiItemMapping.MultiItemMappingResult mappingResult,
            @NotNull SideContext from,
            @NotNull SideContext to) {
        Collection<String> createdIds = new ArrayList<String>();
        // Walks backwards because failed entries are removed by index; with results 0..2 and index
        // 2 failing, removing entry 2 leaves entries 0 and 1 at their positions.
        for (int i = (results.size() - 1); i >= 0; i--) {
            UpdateResult result = results.get(i);
            // Called before any removal for index i, so the baseline at i still belongs to this
            // result.
            mappingResult.getHierarchyProcessor().handleResult(
                    mappingResult.getFilledSourceBaselines(from.side).get(i).getId(),
                    result,
                    to.side);
            if (result instanceof CreateResult) {
                processCreateResult(result, mappingResult, from, to, i, createdIds);
            } else {
                processUpdateResult(result, mappingResult, to, i);
            }
        }
        return createdIds;
    }

    private void processCreateResult(
            @NotNull UpdateResult result,
            @NotNull MultiItemMapping.MultiItemMappingResult mappingResult,
            @NotNull SideContext from,
            @NotNull SideContext to,
            int i,
            @NotNull Collection<String> createdIds) {
        // Read before any removal so the id matches this result.
        String sourceId = mappingResult.getFilledSourceBaselines(from.side).get(i).getId();

        CreateResult createResult = (CreateResult) result;
        // Tracking happens before the failure branch, so failed creates are counted as well.
        to.synchronizationResult.trackCreate(
                createResult,
                mappingResult.getUpdatesFor(to.side).get(i).getSource(),
                mappingResult.getUpdateItemsFor(to.side).get(i));

        String createdId = createResult.getCreatedId();

        if (createdId == null) {
            logger.error(
                    "Could not create item for '" + sourceId + "' on '" + to.systemId + "':"
                            + createResult.getError(),
                    createResult.getException());

            // item was not created, so it is removed from the baselines and updates
            mappingResult.getFilledSourceBaselines(from.side).remove(i);
            mappingResult.getUpdatesFor(to.side).remove(i);
            mappingResult.getUpdateItemsFor(to.side).remove(i);
        } else if (sourceId == null) {
            // Without a source id no connection can be stored, so the item is only logged and
            // stays in the lists.
            logger.error("Created item but source id is missing. Can't connect created item.");
        } else {
            // item was created, set its id
            mappingResult.getUpdateItemsFor(to.side).get(i).setId(createdId);
            createdIds.add(createdId);
            if (createResult.hasError()) { // item was created with warning, but we treat it as error for
                // synchronization
                logger.warn(
                        String.format(
                                "Item '%s' (%s) from '%s' (%s) was created with an error: %s",
                                createdId,
                                to.systemId,
                                sourceId,
                                from.systemId,
                                createResult.getError()));
                // remove the processed item from current baselines
                mappingResult.getFilledSourceBaselines(from.side).remove(i);
            }
            // connect this item
            from.addConnection(sourceId, createResult.getCreatedId());
            IDependencyManager dependencyManager = context.getDependencyManager();
            // The dependency manager is optional in the context; when present it is told that this
            // source item is now resolved.
            if (dependencyManager != null)
                dependencyManager.resolve(from.systemId, sourceId);
        }
    }

    private void processUpdateResult(
            @NotNull UpdateResult result,
            @NotNull MultiItemMapping.MultiItemMappingResult mappingResult,
            @NotNull SideContext to,
            int i) {
        List<TransferItem> mappedItems = mappingResult.getUpdateItemsFor(to.side);
        TransferItem mappedItem = mappedItems.get(i);
        // The baselines list is keyed by the source side, so the opposite of the target side is
        // needed to index it.
        Side from = to.side.getOtherSide();
        to.synchronizationResult.trackUpdate(
                result,
                mappingResult.getUpdatesFor(to.side).get(i).getSource(),
                mappedItem);
        if (result.hasError()) {
            // item was not updated, so we remove the baseline
            mappingResult.getFilledSourceBaselines(from).remove(i);
            mappingResult.getUpdatesFor(to.side).remove(i);
            mappedItems.remove(i);
            logger.error("Could not update '" + mappedItem.getId() + "' on '" + to.systemId + "':" + result.getError(),
                    result.getException());
        }
    }

    /**
     * The proxy receives its own list of clones; mappedItems remains the list that
     * processUpdateResults indexes and the hooks receive.
     */
    private List<UpdateResult> sendUpdate(SideContext to, List<TransferItem> mappedItems) {
        logger.debug("Update content: " + mappedItems);

        List<TransferItem> copiedItems = new ArrayList<TransferItem>(mappedItems.size());
        for (TransferItem transferItem : mappedItems) {
            copiedItems.add((TransferItem) transferItem.clone());
        }

        List<UpdateResult> results = to.proxy.update(copiedItems);
        // Results are paired with items by index, so a count mismatch would misassign them; the
        // run is aborted instead.
        if (results.size() != mappedItems.size())
            throw new SynchronizationException(
                    "Proxy Error: List<UpdateResult> size didn't match number of items to be updated (expected: "
                            + mappedItems.size()
                            + " got: "
                            + results.size()
                            + ".\nUpdate results:"
                            + results.toString());
        return results;

    }

    /**
     * Valid only after execute has run and before close; otherwise getLeftContext throws
     * IllegalStateException.
     */
    public SynchronizationStatistics getLeftStatistics() {
        return getLeftContext().synchronizationResult;
    }

    public SynchronizationStatistics getRightStatistics() {
        return getRightContext().synchronizationResult;
    }

    public void setLeftDeleteAction(IAction leftDeleteAction) {
        this.leftDeleteAction = leftDeleteAction;
    }

    /**
     * Closes both proxies and drops the working state; the system ids, mapping and logger remain,
     * but any accessor guarded by checkClosed, and execute itself, then throws
     * IllegalStateException.
     */
    public void close() {
        getLeftProxy().close();
        getRightProxy().close();
        left = null;
        right = null;
        leftContext = null;
        rightContext = null;
        postProcessingActions = null;
        fieldsLeft = null;
        fieldsRight = null;
        hooks = null;
        connectionMap = null;
        multiItemMapping = null;
        persistenceOperation = null;
        persistence = null;
        externalProjectIds = null;
    }

    @NotNull
    public String getLeftSystemId() {
        return leftSystemId;
    }

    @NotNull
    public String getRightSystemId() {
        return rightSystemId;
    }

    /**
     * Stored for the PairBuilder, so it must be set before execute.
     */
    public void setReAddMissingOnRight(boolean reAddMissing) {
        this.reAddMissing = reAddMissing;
    }

    @NotNull
    private <T> T checkClosed(@Nullable T object) {
        if (object == null)
            throw new IllegalStateException("task is closed, can't access this value.");
        return object;
    }

    @NotNull
    public IProxy getLeftProxy() {
        return checkClosed(left);
    }

    @NotNull
    public IProxy getRightProxy() {
        return checkClosed(right);
    }

    @NotNull
    public IMapping getMapping() {
        // mapping is final and not cleared by close, so this stays available after close unless
        // null was passed in.
        return checkClosed(mapping);
    }

    @NotNull
    public ISynchronizationResult getLeftResult() {
        return getLeftContext().synchronizationResult;
    }

    @NotNull
    public ISynchronizationResult getRightResult() {
        return getRightContext().synchronizationResult;
    }

    @NotNull
    private SideContext getLeftContext() {
        return checkClosed(leftContext);
    }

    @NotNull
    private SideContext getRightContext() {
        return checkClosed(rightContext);
    }

    public void addPostProcessingActions(@NotNull Collection<IPostProcessingAction> actions) {
        // Actions added before execute also add their extra keys to the fetched fields; actions
        // added later are still run but their keys are not fetched.
        checkClosed(postProcessingActions).addAll(actions);
    }

    /**
     * Stored for the PairBuilder, so it must be set before execute.
     */
    public void setDeleteOutOfscopeItems(boolean delete) {
        this.deleteOutOfScope = delete;
    }

    @NotNull
    public ILogger getLogger() {
        return logger;
    }
}
