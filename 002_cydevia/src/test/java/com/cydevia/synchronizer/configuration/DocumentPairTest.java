/*
 * Runs a real synchronizer job twice over one project's tracker file. The first run copies a work
 * item from document Left into the empty document Right. The test then deletes the copy from the
 * file by hand, and the second run must turn that deletion into a status change on the left item
 * instead of deleting it. The helpers share the injector and jobs fields, so startPlatform must
 * run before run, and the test calls it again after editing the file so the edit is read.
 */
package com.cydevia.synchronizer.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.alm.tracker.internal.TrackerModule;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.guice.internal.PlatformModule;
import com.cydevia.platform.internal.JobService;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.synchronizer.ISyncJobUnit;
import com.cydevia.synchronizer.internal.SynchronizationJobUnitFactory;
import com.cydevia.synchronizer.internal.SynchronizerModule;
import com.cydevia.synchronizer.internal.configuration.FieldMappingConfiguration;
import com.cydevia.synchronizer.internal.configuration.SyncPair;
import com.cydevia.synchronizer.model.Direction;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;
import com.cydevia.synchronizer.proxy.cydevia.IActionFactory;
import com.cydevia.synchronizer.proxy.cydevia.internal.GuiceModule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Injector;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A sync pair of two documents of the tracker, run as the synchronizer job, with a left delete
 * action in place of deleting on the left.
 */
class DocumentPairTest {

    @TempDir
    File data;

    /**
     * Builds one side of the pair: a document in the _default space, accessed as the current user.
     * Unlike the proxy tests, it sets no project and no query.
     */
    private static CydeviaProxyConfiguration document(String name) {
        CydeviaProxyConfiguration configuration = new CydeviaProxyConfiguration();
        configuration.setSpace("_default");
        configuration.setDocument(name);
        configuration.setUseCurrentUser(true);
        return configuration;
    }

    private Injector injector;

    private JobService jobs;

    /** Starts the platform; its tracker reads the tracker files anew. */
    private void startPlatform() {
        PlatformModule platform = new PlatformModule(data);
        // Each call replaces injector and jobs with a new platform over the same data directory,
        // so what is on disk carries over while in-memory state does not.
        injector = GuicePlatform.createGlobalInjector(platform, new TrackerModule(new File(data, "tracker")), new SynchronizerModule(),
                new GuiceModule());
        jobs = platform.getJobService();
        // Without this registration, run could not find the ISyncJobUnit factory by name.
        jobs.registerFactory(new SynchronizationJobUnitFactory());
    }

    private IJob run(SyncPair pair) throws Exception {
        // The unit gets the single pair directly through setConfiguration instead of looking one
        // up by name.
        ISyncJobUnit unit = (ISyncJobUnit) jobs.getJobUnitFactory(ISyncJobUnit.NAME).createJobUnit("documents");
        unit.setConfiguration(Collections.<ISyncPair> singletonList(pair));
        // The scope is the context of project P in cluster default, the project whose P.json the
        // test seeds.
        unit.setScope(injector.getInstance(IContextService.class).getContextforId(ContextId.getContextIdFromClusterAndContext("default", "P")));
        IJob job = jobs.spawnJob(unit, null);
        job.schedule();
        // Waits with a limit of 60. If the job did not end OK, the assertion below fails with the
        // job log as its message.
        jobs.awaitJob(job.getId(), 60);
        assertTrue(job.getStatus().isOK(), job.getLog());
        return job;
    }

    /** @return the titles of the work items of a document */
    private List<String> titles(String document) throws Exception {
        List<String> titles = new ArrayList<String>();
        // Reads the file anew on each call, so the result reflects what the job wrote. For items
        // without a document, path returns a missing node whose asText is empty, so such items
        // never match.
        for (JsonNode item : new ObjectMapper().readTree(new File(data, "tracker/P.json")).get("workItems")) {
            if (document.equals(item.path("document").asText())) {
                titles.add(item.get("title").asText());
            }
        }
        return titles;
    }

    @Test
    void itemsOfOneDocumentGoToTheOtherAndDeletionOnTheRightSetsAnAttributeOnTheLeft() throws Exception {
        // the synchronizer keeps its state between runs in <com.cydevia.data>/synchronizer
        System.setProperty("com.cydevia.data", data.getPath());
        new File(data, "tracker").mkdirs();
        // Seed: Left holds P-1 (title Alpha, status open) and Right is empty. The test expects P-1
        // to stay at workItems index 0 and the copy made by the first run to land at index 1.
        Files.writeString(new File(data, "tracker/P.json").toPath(), "{\"documents\": ["
                + "{\"name\": \"Left\", \"structure\": [{\"item\": \"P-1\"}]}, {\"name\": \"Right\", \"structure\": []}],"
                + " \"workItems\": [{\"id\": \"P-1\", \"type\": \"requirement\", \"title\": \"Alpha\", \"status\": \"open\", \"document\": \"_default/Left\"}]}");
        // The data property is set above, before the platform is built, so the synchronizer state
        // of both runs lives in the temporary directory.
        startPlatform();

        SyncPair pair = new SyncPair("documents", document("Left"), document("Right"));
        // New items flow only from left to right and deletions only from right to left, so the
        // hand-made deletion on the right is what the second run acts on.
        pair.setNewItemDirection(Direction.LEFT_TO_RIGHT);
        pair.setDeleteDirection(Direction.RIGHT_TO_LEFT);
        // With this action, a deletion on the right is applied to the left item by setting its
        // status to done instead of removing it.
        pair.setLeftDeleteAction(injector.getInstance(IActionFactory.class).createSetAttributeAction("status", "done"));
        pair.setMapping(new MappingConfiguration(new FieldMappingGroupConfiguration()));
        // Only title and type are mapped, both from left to right, so these are the only values
        // the created copy receives.
        pair.getMapping().getDefaultMappingGroup().getFieldMappings().add(new FieldMappingConfiguration("title", "title", Direction.LEFT_TO_RIGHT));
        pair.getMapping().getDefaultMappingGroup().getFieldMappings().add(new FieldMappingConfiguration("type", "type", Direction.LEFT_TO_RIGHT));

        // The first run must report exactly one created item, the copy of P-1.
        assertTrue(run(pair).getLog().contains("Total items created:\t1"));
        assertEquals(List.of("Alpha"), titles("_default/Right"));

        // the copy is deleted from the right document
        ObjectNode tracker = (ObjectNode) new ObjectMapper().readTree(new File(data, "tracker/P.json"));
        ((ArrayNode) tracker.get("workItems")).remove(1);
        ((ArrayNode) tracker.get("documents").get(1).get("structure")).removeAll();
        // Writes the edited tree back: the copy at workItems index 1 and every structure entry of
        // Right are gone.
        new ObjectMapper().writeValue(new File(data, "tracker/P.json"), tracker);
        // Restarts so the tracker reads the edited file. The synchronizer state stored by the
        // first run is what lets the second run notice that the copy is missing.
        startPlatform();
        run(pair);

        assertEquals(List.of("Alpha"), titles("_default/Left"), "the left item is kept");
        // workItems/0 is still P-1, and its status went from open to done through the left delete
        // action.
        assertEquals("done", new ObjectMapper().readTree(new File(data, "tracker/P.json")).at("/workItems/0/status").asText());
    }
}
