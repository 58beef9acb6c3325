package com.cydevia.synchronizer;

import com.google.inject.Inject;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.synchronizer.configuration.FieldMappingGroupConfiguration;
import com.cydevia.synchronizer.configuration.ISyncPair;
import com.cydevia.synchronizer.configuration.MappingConfiguration;
import com.cydevia.synchronizer.internal.configuration.FieldMappingConfiguration;
import com.cydevia.synchronizer.internal.configuration.SyncPair;
import com.cydevia.synchronizer.internal.configuration.ValueMappingConfiguration;
import com.cydevia.synchronizer.model.Direction;
import com.cydevia.synchronizer.proxy.configuration.FieldMapping;
import com.cydevia.synchronizer.proxy.configuration.IConfigurationService;
import com.cydevia.synchronizer.proxy.configuration.MappingGroup;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;
import com.cydevia.synchronizer.proxy.configuration.ValueMapping;
import com.cydevia.synchronizer.proxy.cydevia.FlagModifiedWorkItemsAction;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * common service for import and export.
 *
 */
public abstract class AbstractExchangeService implements IExchangeService {

    /**
     * services.
     */
    @NotNull
    protected final ICommonServices commonServices;

    /**
     * configuration service.
     */
    @NotNull
    private final IConfigurationService configurationService;

    /**
     * post processing factories.
     */
    @Nullable
    private Collection<IPostProcessingActionFactory> importPostProcessingFactories;

    /**
     * initializes a new instance of the <see cref="AbstractExchangeService"/>
     * class.
     *
     * @param commonServices the common services
     * @param configurationService the configuration service.
     */
    public AbstractExchangeService(@NotNull ICommonServices commonServices,
            @NotNull IConfigurationService configurationService) {
        this.commonServices = commonServices;
        this.configurationService = configurationService;
    }

    /**
     * Sets post processing factories.
     *
     * @param postProcessingFactories the post processing factories
     */
    @Inject
    public void setImportPostProcessingFactories(
            @NotNull Set<IPostProcessingActionFactory> postProcessingFactories) {
        // This is optional setter injection. Until it runs the field stays null and imports get no
        // factory-supplied actions. The set is stored as given.
        this.importPostProcessingFactories = postProcessingFactories;
    }

    @Override
    @NotNull
    public String startImport(@NotNull Collection<SpecificationConfiguration> configurations,
            @NotNull String projectId) {
        // The pairs are built for import (export=false) before any job exists, so an exception
        // here starts no job.
        Collection<ISyncPair> syncPairs = loadSyncPairs(configurations, false);
        try {
            // The unit comes from the factory registered under ISyncJobUnit.NAME. The cast relies
            // on that factory producing ISyncJobUnit instances.
            ISyncJobUnit syncJobUnit = (ISyncJobUnit) commonServices.getJobService().getJobUnitRepository()
                    .getJobUnitFactory(ISyncJobUnit.NAME).createJobUnit(getImportJobName(configurations));
            syncJobUnit.setConfiguration(syncPairs);
            // The job is scoped to the project's context in the "default" cluster; see
            // getContextId.
            syncJobUnit.setScope(commonServices.getContextService().getContextforId(getContextId(projectId)));

            IJob job = commonServices.getJobService().getJobManager().spawnJob(syncJobUnit, null);
            // The listener is registered before schedule(), so it is attached before the job can
            // run. It reacts to both a normal finish and an abort, so onImportFinished runs
            // whatever the outcome.
            job.addJobStateListener(new IJobStateListener() {
                @Override
                public void stateChanged(IJob job, JobState state) {
                    if ((state == JobState.STATE_FINISHED) || (state == JobState.STATE_ABORTED)) {
                        onImportFinished();
                    }
                }
            });
            job.schedule();
            // The job id is returned at once; the import itself runs asynchronously.
            return job.getId();
        } catch (GenericJobException e) {
            // Job framework failures are rethrown as SynchronizationException, keeping the
            // original as cause.
            throw new SynchronizationException(
                    "Failed to start import: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Load document in cydevia from specification configurations.
     *
     * @param configurations specification configurations
     * @return list of document
     */
    @NotNull
    protected String loadDocumentList(@NotNull Collection<SpecificationConfiguration> configurations) {
        StringBuilder documents = new StringBuilder();
        String commaSpace = Localization.getString("definition.commaSpace");
        for (SpecificationConfiguration configuration : configurations) {
            CydeviaProxyConfiguration cydeviaConfiguration = configuration.getCydeviaConfiguration();
            documents.append(cydeviaConfiguration.getSpace());
            documents.append(Localization.getString("definition.slash"));
            documents.append(cydeviaConfiguration.getDocument());
            documents.append(commaSpace);
        }
        // Each entry is written as space, slash and document plus a trailing separator, which is
        // then cut off: with ", " as separator, two configurations give "A/Doc1, B/Doc2, " and
        // then "A/Doc1, B/Doc2". An empty collection makes the end index negative, so substring
        // throws.
        return documents.substring(0, documents.length() - commaSpace.length());
    }

    /**
     * Import Job Name.
     *
     * @param configurations specification configurations
     * @return job name
     */
    @NotNull
    protected abstract String getImportJobName(@NotNull Collection<SpecificationConfiguration> configurations);

    /**
     * Gets proxy configuration.
     *
     * @param configuration the configuration
     * @return the proxy configuration
     */
    @NotNull
    protected abstract IProxyConfiguration getProxyConfiguration(@NotNull SpecificationConfiguration configuration);

    /**
     * on import finished callback.
     */
    protected void onImportFinished() {
        // do nothing template method
    }

    /**
     * loads sync pairs from specifications.
     *
     * @param configurations the specification configurations
     * @param export true if sync pairs for export shall be created
     * @return the collection of sync pairs
     */
    @NotNull
    protected Collection<ISyncPair> loadSyncPairs(
            @NotNull Collection<SpecificationConfiguration> configurations, boolean export) {
        Collection<ISyncPair> syncPairs = new ArrayList<>();
        for (SpecificationConfiguration configuration : configurations) {
            syncPairs.add(createSyncPair(configuration, export));
        }
        return syncPairs;
    }

    /**
     * creates a new sync pair from specification.
     *
     * @param specification the specification
     * @param export true if sync pair shall be created for export
     * @return the new sync pair object.
     */
    @NotNull
    private ISyncPair createSyncPair(@NotNull SpecificationConfiguration specification, boolean export) {
        // The Cydevia configuration is passed first and its delete action is set as the left one,
        // so export runs left to right and import right to left.
        Direction direction = export ? Direction.LEFT_TO_RIGHT : Direction.RIGHT_TO_LEFT;
        CydeviaProxyConfiguration cydeviaConfiguration = convertCydeviaConfiguration(specification);
        SyncPair syncPair = new SyncPair(ObjectUtils.notNull(specification.getReqIfConfiguration().getSpecificationId()),
                cydeviaConfiguration, getProxyConfiguration(specification));

        // Sync Pair Mapping
        FieldMappingGroupConfiguration defaultMappingGroup = new FieldMappingGroupConfiguration();
        // Type and attachments are always mapped in the untyped default group in the pair's
        // direction. The type value mappings are filled per mapping group below.
        MappingConfiguration targetMappingConfiguration = new MappingConfiguration(defaultMappingGroup);

        FieldMappingConfiguration typeMapping = new FieldMappingConfiguration("type", "type", direction);
        defaultMappingGroup.getFieldMappings().add(typeMapping);

        FieldMappingConfiguration attachmentMapping = new FieldMappingConfiguration(
                "attachments", "attachments", direction);
        defaultMappingGroup.getFieldMappings().add(attachmentMapping);

        for (MappingGroup mappingGroup : specification.getMappingConfiguration().getMappingGroups()) {
            // Only groups whose direction matches this run are used. Each adds one
            // Cydevia-to-ReqIF type value pair and its own typed field group.
            if (export == mappingGroup.getDirection().isExport()) {
                typeMapping.getValueMappings().add(
                        new ValueMappingConfiguration(mappingGroup.getCydeviaType(), mappingGroup.getReqIfType()));
                targetMappingConfiguration.getFieldMappingGroups().add(
                        convertFieldMappingGroup(mappingGroup, direction));
            }
        }

        // Default direction for hierarchy
        targetMappingConfiguration.setHierarchyDirection(export && !specification.isExportNew() ? null : direction);
        // When exporting without exportNew, the hierarchy and new-item directions are null, so
        // neither structure nor item creation gets a direction. In every other case both follow
        // the pair's direction.
        syncPair.setMapping(targetMappingConfiguration);

        // default create/delete actions
        syncPair.setNewItemDirection(export && !specification.isExportNew() ? null : direction);
        syncPair.setLeftDeleteAction(specification.getCydeviaDeleteAction());
        // Export with exportNew also deletes from left to right, re-adds items missing on the
        // right and deletes out-of-scope items.
        if (export && specification.isExportNew()) {
            syncPair.setDeleteDirection(Direction.LEFT_TO_RIGHT);
            syncPair.setReAddMissingOnRight(true);
            syncPair.setDeleteOutOfScope(true);
        }

        // Post-processing is set up for imports only. The flag action comes first, then the
        // factory actions. Factories receive the pair after mapping and directions are set, so
        // this block must stay below that setup.
        if (!export) {
            Collection<IPostProcessingAction> postProcessingActions = new ArrayList<>();
            // Without a flag field, no flagging action is added.
            if (specification.getFlagModifiedWorkItemsField() != null) {
                postProcessingActions.add(new FlagModifiedWorkItemsAction(specification
                        .getFlagModifiedWorkItemsField(), specification.getFlagModifiedWorkItemsIgnoreFields()));
            }
            // Null when setter injection has not run.
            if (importPostProcessingFactories != null) {
                for (IPostProcessingActionFactory factory : importPostProcessingFactories) {
                    postProcessingActions.addAll(factory.createActions(syncPair));
                }
            }
            syncPair.setPostProcessingActions(postProcessingActions);
        }

        return syncPair;
    }

    /**
     * Converts Cydevia configuration.
     *
     * @param configuration the specification configuration
     * @return the cydevia configuration
     */
    @NotNull
    private CydeviaProxyConfiguration convertCydeviaConfiguration(
            @NotNull SpecificationConfiguration configuration) {
        CydeviaProxyConfiguration cydeviaConfiguration = configuration.getCydeviaConfiguration();
        // These flags are set on the object returned by getCydeviaConfiguration, and no copy is
        // made here.
        cydeviaConfiguration.setCanDefineLayouts(true);
        cydeviaConfiguration.setIgnoreStructureLinks(true);
        cydeviaConfiguration.setUseCurrentUser(true);
        return cydeviaConfiguration;
    }

    /**
     * Converts a field mapping group into target mapping group.
     *
     * @param mappingGroup the field mapping group
     * @param direction the default direction
     * @return the target field mapping group
     */
    @NotNull
    private FieldMappingGroupConfiguration convertFieldMappingGroup(
            @NotNull MappingGroup mappingGroup, @NotNull Direction direction) {
        FieldMappingGroupConfiguration fieldMappingGroupConfiguration =
                new FieldMappingGroupConfiguration(mappingGroup.getCydeviaType(), mappingGroup.getReqIfType());
        for (FieldMapping fieldMapping : mappingGroup.getFieldMappings()) {
            FieldMappingConfiguration fieldMappingConfiguration = convertFieldMapping(fieldMapping, direction);
            // Field mappings without a Cydevia field yield null and are dropped from the group.
            if (fieldMappingConfiguration != null) {
                fieldMappingGroupConfiguration.getFieldMappings().add(fieldMappingConfiguration);
            }
        }
        return fieldMappingGroupConfiguration;
    }

    /**
     * converts a field mapping into target field mapping.
     *
     * @param fieldMapping the field mapping
     * @param direction the default mapping direction
     * @return the target field
     */
    @Nullable
    private FieldMappingConfiguration convertFieldMapping(@NotNull FieldMapping fieldMapping,
            @NotNull Direction direction) {
        FieldMappingConfiguration fieldMappingConfiguration = null;
        String cydeviaField = fieldMapping.getCydeviaField();
        if (cydeviaField != null) {
            fieldMappingConfiguration = new FieldMappingConfiguration(
                    cydeviaField, fieldMapping.getReqIfAttribute(), direction);
            Collection<ValueMapping> valueMappings = fieldMapping.getValueMappings();
            // Value mappings are optional; null leaves the field mapped without value translation.
            if (valueMappings != null) {
                for (ValueMapping valueMapping : valueMappings) {
                    fieldMappingConfiguration.getValueMappings()
                            .add(new ValueMappingConfiguration(valueMapping.getCydeviaValue(),
                                    valueMapping.getReqIfValue()));
                }
            }
        }
        return fieldMappingConfiguration;
    }

    /**
     * Gets the context id.
     *
     * @param projectId the projectId
     * @return the context id.
     */
    @NotNull
    protected IContextId getContextId(@NotNull String projectId) {
        return ContextId.getContextIdFromClusterAndContext("default", projectId);
    }

    @Override
    public void createCydeviaDocument(@NotNull String projectId, @NotNull String space,
            @NotNull String documentName, @Nullable String documentTypeId) {
        ITrackerProject trackerProject = commonServices.getTrackerService().getTrackerProject(projectId);

        IModule document = commonServices.getTrackerService().getModuleManager()
                .createModule(trackerProject, Location.getLocation(space), documentName, null,
                        (ILinkRoleOpt)trackerProject.getWorkItemLinkRoleEnum().wrapOption("parent"), false);

        if (documentTypeId != null) {
            document.setEnumerationValue("type", documentTypeId);
        }
        // The home page starts as empty HTML. The first save stores the module before a work item
        // is created in it; the final save follows the saved heading.
        document.setHomePageContent(Text.html(""));
        document.save();
        // The heading uses the document's heading work item type and carries the document name as
        // its title.
        IWorkItem title = document.createWorkItem(document.getHeadingWorkItemType().getId());
        title.setTitle(documentName);
        title.save();
        document.save();
    }

    @Override
    @Nullable
    public SpecificationConfiguration loadConfiguration(@NotNull String projectId, @NotNull String id) {
        // Returns null when no configuration is stored under this id.
        return configurationService.loadConfiguration(projectId, id);
    }

    @Override
    public void saveConfiguration(@NotNull String projectId, @NotNull String id,
            @NotNull SpecificationConfiguration configuration) {
        configurationService.saveConfiguration(projectId, id, configuration);
    }

}
