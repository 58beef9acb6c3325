/*
 * Configures the Guice bindings for the synchronizer: service and context implementations, a table
 * of field translators keyed by source and target type names, the set of type pairs treated as
 * interchangeable, and a provider for the persistence folder. Translators and compatible types go
 * into shared collections through installed modules and a set multibinder, so other modules can
 * add entries to the same collections. The provider method also looks for a relative
 * "null/data/synchronizer" folder. On a cluster it moves that folder into the computed location,
 * first backing up any folder already there and then merging the backup back in.
 */
package com.cydevia.synchronizer.internal;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.cydevia.cluster.ClusterService;
import com.cydevia.platform.guice.internal.hivemind.HiveMindProvider;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.synchronizer.CommonServices;
import com.cydevia.synchronizer.IAction;
import com.cydevia.synchronizer.ICommonServices;
import com.cydevia.synchronizer.IMetadataService;
import com.cydevia.synchronizer.IPersistence;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.ISynchronizationService;
import com.cydevia.synchronizer.TransactionalExecutor;
import com.cydevia.synchronizer.internal.mapping.AttachmentTranslator;
import com.cydevia.synchronizer.internal.mapping.DateOnlyTranslator;
import com.cydevia.synchronizer.internal.mapping.DateTimeTranslator;
import com.cydevia.synchronizer.internal.mapping.RelationTranslator;
import com.cydevia.synchronizer.mapping.FieldType;
import com.cydevia.synchronizer.mapping.MappingFactory;
import com.cydevia.synchronizer.mapping.TranslatorRegistry;
import com.cydevia.synchronizer.mapping.TranslatorRegistry.CompatibleType;
import com.cydevia.synchronizer.model.Attachment;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.proxy.configuration.ConfigurationService;
import com.cydevia.synchronizer.proxy.configuration.IConfigurationService;
import com.cydevia.synchronizer.proxy.configuration.IConfigurationServiceFactory;
import com.cydevia.synchronizer.spi.ProxyBinder;
import com.cydevia.synchronizer.spi.translators.CollectionTranslatorModule;
import com.cydevia.synchronizer.spi.translators.MultiToSingleTranslator;
import com.cydevia.synchronizer.spi.translators.PassThroughTranslator;
import com.cydevia.synchronizer.spi.translators.RichTextToTextTranslator;
import com.cydevia.synchronizer.spi.translators.SingleToMultiTranslator;
import com.cydevia.synchronizer.spi.translators.StringCollectionTranslator;
import com.cydevia.synchronizer.spi.translators.StringValueTranslator;
import com.cydevia.synchronizer.spi.translators.TextToRichTextTranslator;
import com.cydevia.synchronizer.spi.translators.TextToStringTranslator;
import com.cydevia.synchronizer.spi.translators.TranslatorModule;
import com.cydevia.synchronizer.spi.translators.TrimTranslator;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SynchronizerModule extends AbstractModule {

    /**
     * Type name used as both source and target for plain string values, and as the partner type in
     * every compatible-type pair registered below.
     */
    private static final String TYPE_ID_STRING = "synchronizer:idstring";

    private static final Logger logger = Logger.getLogger(SynchronizerModule.class);

    @Override
    protected void configure() {
        bind(ISynchronizationService.class).to(SynchronizationService.class);

        bind(TransactionalExecutor.class);
        // The singleton scope is required because the instance owns the ThreadLocal; separate
        // instances per injection would each keep their own per-thread contexts, so a logger or
        // connection map set through one would not be seen through another.
        bind(ThreadSynchronizationContext.class).in(Scopes.SINGLETON);
        bind(ISynchronizationContext.class).to(ThreadSynchronizationContext.class);
        // One shared persistence instance serves every injection of IPersistence.
        bind(ObjectMapPersistence.class).in(Scopes.SINGLETON);
        bind(IPersistence.class).to(ObjectMapPersistence.class);
        bind(SingletonContext.class);

        // Each installation maps a source type name and a target type name to a translator; the
        // trailing braces make every module an anonymous subclass, which records its type argument
        // in the generic superclass where reflection can read it.
        install(new TranslatorModule<String>(TYPE_ID_STRING, TYPE_ID_STRING, StringValueTranslator.class) {});
        // Only date-time to date-time keeps the time part; the next three pairs, which have a date
        // type on at least one side, all use the date-only translator, e.g. a date-time source
        // copied into a date target.
        install(new TranslatorModule<Date>("date-time", "date-time", DateTimeTranslator.class) {});
        install(new TranslatorModule<Date>("date-time", "date", DateOnlyTranslator.class) {});
        install(new TranslatorModule<Date>("date", "date", DateOnlyTranslator.class) {});
        install(new TranslatorModule<Date>("date", "date-time", DateOnlyTranslator.class) {});
        install(new CollectionTranslatorModule<String>(TYPE_ID_STRING, TYPE_ID_STRING,
                StringCollectionTranslator.class) {});
        // The multi-to-single and single-to-multi entries share the same string type pair; they
        // differ only in the two boolean flags and in the value type, the second being declared
        // over CollectionUpdate<String>.
        install(new TranslatorModule<String>(TYPE_ID_STRING, TYPE_ID_STRING, MultiToSingleTranslator.class, true,
                false) {});
        install(new TranslatorModule<CollectionUpdate<String>>(TYPE_ID_STRING, TYPE_ID_STRING,
                SingleToMultiTranslator.class, false, true) {});
        install(new CollectionTranslatorModule<Relation>("relation", "relation", RelationTranslator.class) {});
        install(new CollectionTranslatorModule<Attachment>("attachment", "attachment", AttachmentTranslator.class) {});

        install(new TranslatorModule<String>("rich-text", "text", RichTextToTextTranslator.class) {});
        install(new TranslatorModule<String>("text", "rich-text", TextToRichTextTranslator.class) {});
        install(new TranslatorModule<String>("text", "string", TextToStringTranslator.class) {});
        install(new TranslatorModule<String>("string", "text", TrimTranslator.class) {});

        // Values of an unknown source type are accepted only into a text target, through the same
        // trimming translator used for string to text.
        install(new TranslatorModule<String>("unknown", "text", TrimTranslator.class) {});

        install(new TranslatorModule<Object>("rich-text", "rich-text", PassThroughTranslator.class) {});
        install(new TranslatorModule<Object>("boolean", "boolean", PassThroughTranslator.class) {});

        // Build compatible types list
        Multibinder<CompatibleType> compatibleTypesBinder = Multibinder.newSetBinder(binder(), CompatibleType.class);
        registerReplaceableType(compatibleTypesBinder, "string", TYPE_ID_STRING, false);
        registerReplaceableType(compatibleTypesBinder, "option", TYPE_ID_STRING, false);
        registerReplaceableType(compatibleTypesBinder, "user", TYPE_ID_STRING, false);
        registerReplaceableType(compatibleTypesBinder, "string", TYPE_ID_STRING, true);
        registerReplaceableType(compatibleTypesBinder, "option", TYPE_ID_STRING, true);
        registerReplaceableType(compatibleTypesBinder, "user", TYPE_ID_STRING, true);

        bind(TranslatorRegistry.class);
        bind(MappingFactory.class);
        bind(IRepositoryService.class).toProvider(new HiveMindProvider<IRepositoryService>(IRepositoryService.class));
        bind(IMetadataService.class).to(MetadataService.class);
        // Declaring the set with no elements still lets Guice inject an empty Set of action
        // classes when no other module adds one.
        Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends IAction>>() {
        });

        ProxyBinder.prepareBinding(binder());
        // Assisted injection generates the factory implementation, whose methods create
        // ConfigurationService instances from the factory arguments combined with injected
        // dependencies.
        install(new FactoryModuleBuilder().implement(IConfigurationService.class, ConfigurationService.class).build(
                IConfigurationServiceFactory.class));

        // Synchronization services
        bind(ICommonServices.class).to(CommonServices.class);

    }

    private void registerReplaceableType(Multibinder<CompatibleType> compatibleTypesBinder, String typeA, String typeB,
            boolean multi) {
        compatibleTypesBinder.addBinding().toInstance(
                new CompatibleType(new FieldType(typeA, multi), new FieldType(typeB, multi)));
    }

    /**
     * The provider method is unscoped, so Guice calls it, recovery check included, on each
     * injection of the named folder. Example: with com.cydevia.shared set to /srv/shared the
     * result is /srv/shared/data/synchronizer; with that property unset or empty it is the
     * com.cydevia.data property followed by /synchronizer.
     */
    @Provides
    @Named("persistenceFolder")
    public File getPersistenceFolder(@NotNull ClusterService clusterService) {
        String sharedDir = System.getProperty("com.cydevia.shared");
        File persistenceFolder = (sharedDir == null || sharedDir.isEmpty())
                ? new File(System.getProperty("com.cydevia.data") + "/synchronizer")
                : new File(sharedDir + "/data/synchronizer");

        // Relative path, so it is resolved against the process working directory.
        File brokenFolder = new File("null/data/synchronizer");
        if (brokenFolder.exists()) {
            // Recovery runs only on a cluster; otherwise the folder stays where it is and is only
            // logged.
            if (clusterService.isCluster()) {
                logger.info("Found broken connector persistence folder created by DPP-79896. "
                        + "Folder will be moved to correct location.");
                recover(persistenceFolder, brokenFolder);
            } else {
                logger.info("Found broken connector persistence folder created by DPP-79896  "
                        + brokenFolder.getAbsolutePath()
                        + ". Folder is not in use according to current settings, no recovery will be performed.");
            }
        }
        return persistenceFolder;
    }

    /**
     * The order matters: the existing folder is moved aside first because the commons-io move
     * fails when the destination already exists, and the moved-aside contents are merged back only
     * after the recovered folder is in place.
     */
    private void recover(@NotNull File persistenceFolder, @NotNull File brokenFolder) {
        File backup = backupPersistenceFolder(persistenceFolder);
        recoverFromBrokenFolder(persistenceFolder, brokenFolder);
        if (backup != null) {
            try {
                mergeFromBackup(persistenceFolder, backup);
            } catch (IOException e) {
                throw new RuntimeException(
                        "Unexpected error merging connector persistence after recovery of broken folder.", e);
            }
        }
    }

    /**
     * Recovered content wins: a project directory missing from the target is copied whole, and a
     * project directory present on both sides only gains the connection directories it lacks. The
     * backup folder itself stays on disk afterwards.
     */
    private void mergeFromBackup(@NotNull File persistenceFolder, @NotNull File backup) throws IOException {
        for (File projectDirectory : backup.listFiles((FileFilter) DirectoryFileFilter.INSTANCE)) {
            File targetProjectDirectory = new File(persistenceFolder, projectDirectory.getName());
            if (targetProjectDirectory.exists()) {
                mergeConnections(projectDirectory, targetProjectDirectory);
            } else {
                FileUtils.copyDirectory(projectDirectory, targetProjectDirectory);
            }
        }
    }

    /**
     * A connection directory that already exists in the target is left untouched, so its files are
     * never merged or overwritten from the backup.
     */
    private void mergeConnections(@NotNull File projectDirectory, @NotNull File targetProjectDirectory)
            throws IOException {
        for (File connectionDirectory : projectDirectory.listFiles((FileFilter) DirectoryFileFilter.INSTANCE)) {
            File targetConnectionDirectory = new File(targetProjectDirectory, connectionDirectory.getName());
            if (!targetConnectionDirectory.exists()) {
                FileUtils.copyDirectory(connectionDirectory, targetConnectionDirectory);
            }
        }
    }

    private void recoverFromBrokenFolder(@NotNull File persistenceFolder, @NotNull File brokenFile) {
        try {
            // After a successful move the source folder no longer exists, so later provider calls
            // skip recovery.
            FileUtils.moveDirectory(brokenFile, persistenceFolder);
        } catch (IOException e) {
            throw new RuntimeException("Unexpected error restoring connector persistence.", e);
        }
    }

    /**
     * Returns null when no persistence folder exists yet, which tells the caller there is nothing
     * to merge back.
     */
    @Nullable
    private File backupPersistenceFolder(@NotNull File persistenceFolder) {
        File backupDestination = null;
        if (persistenceFolder.exists()) {
            backupDestination = new File(persistenceFolder.getParentFile(), "synchronizer-backup");
            // Picks the first free name: synchronizer-backup, then synchronizer-backup-0,
            // synchronizer-backup-1 and so on; e.g. if the first two already exist the folder is
            // moved to synchronizer-backup-1.
            int i = 0;
            while (backupDestination.exists()) {
                backupDestination = new File(persistenceFolder.getParentFile(), String.format("synchronizer-backup-%s",
                        i));
                i++;
            }
            logger.warn("Connector persistence folder already exists, backing up existing folder to "
                    + backupDestination);
            try {
                FileUtils.moveDirectory(persistenceFolder, backupDestination);
            } catch (IOException e) {
                throw new RuntimeException("Unexpected error creating backup of connector persistence.", e);
            }
        }
        return backupDestination;
    }

}
