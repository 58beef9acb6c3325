/*
 * Starts the platform with the synchronizer, registers the job unit factory and a repository
 * configuration handler, and checks one case. A job that asks for a sync pair the configuration
 * does not hold must end aborted with the localized missing-pair message. The project file is
 * seeded before each test, so it exists when start builds the injector.
 */
package com.cydevia.synchronizer.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydevia.alm.tracker.internal.TrackerModule;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.guice.internal.PlatformModule;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.JobService;
import com.cydevia.platform.internal.RepositoryConfigService;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.synchronizer.ISyncJobUnit;
import com.cydevia.synchronizer.internal.SynchronizationJobUnitFactory;
import com.cydevia.synchronizer.internal.SynchronizerModule;
import com.cydevia.synchronizer.internal.configuration.ConfigurationDataHandler;
import com.cydevia.synchronizer.proxy.cydevia.internal.GuiceModule;
import com.google.inject.Injector;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The platform's services as the plug-in uses them: the synchronizer job run by the job manager,
 * with the configuration read through ConfigurationDataHandler.
 */
class PlatformServicesTest {

    @TempDir
    File data;

    private PlatformModule platform;

    private Injector start() {
        platform = new PlatformModule(data);
        Injector injector = GuicePlatform.createGlobalInjector(platform, new TrackerModule(new File(data, "tracker")),
                new SynchronizerModule(), new GuiceModule());
        platform.getJobService().registerFactory(new SynchronizationJobUnitFactory());
        // Ties the sync configuration id to ConfigurationDataHandler and the file name
        // synchronizer.xml. The test writes no such file, so the named pair cannot be found.
        injector.getInstance(RepositoryConfigService.class).register(ISyncConfiguration.CONFIGURATION_ID,
                ConfigurationDataHandler::new, "synchronizer.xml");
        return injector;
    }

    @BeforeEach
    void seedProject() throws Exception {
        new File(data, "tracker").mkdirs();
        // Gives the tracker a project P with no work items; P is the project that the job's scope
        // names.
        Files.writeString(new File(data, "tracker/P.json").toPath(), "{\"workItems\": []}");
    }

    @Test
    void synchronizerJobFailsForAnUnknownPair() throws Exception {
        Injector injector = start();
        JobService jobs = platform.getJobService();
        ISyncJobUnit unit = (ISyncJobUnit) jobs.getJobUnitRepository().getJobUnitFactory(ISyncJobUnit.NAME).createJobUnit("sync");
        // The unit gets a pair name instead of a configuration list, so it has to look the pair up
        // itself.
        unit.setSyncPair("missing");
        unit.setScope(injector.getInstance(IContextService.class).getContextforId(ContextId.getContextIdFromClusterAndContext("default", "P")));
        IJob job = jobs.getJobManager().spawnJob(unit, null);
        job.schedule();

        // Waits with a limit of 30. It then expects the aborted state and the exact localized text
        // as the status message.
        jobs.awaitJob(job.getId(), 30);
        assertEquals(JobState.STATE_ABORTED, job.getState());
        assertEquals(Localization.getString("synchronizer.jobMissingSyncPair"), job.getStatus().getMessage());
    }
}
