/*
 * Checks the translators and the FieldMapping supplied by a Guice injector built from the
 * platform, tracker and synchronizer modules. The tests cover which field types the registry
 * pairs, how a change to a collection is merged into the other side's value, and how a
 * single-valued field meets a multi-valued one. Each test gets a fresh injector over its own
 * temporary folder, and results are read from a separate result item, not from the target.
 */
package com.cydevia.synchronizer.internal.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.alm.tracker.internal.TrackerModule;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.guice.internal.PlatformModule;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.internal.SynchronizerModule;
import com.cydevia.synchronizer.mapping.FieldType;
import com.cydevia.synchronizer.mapping.ITranslator;
import com.cydevia.synchronizer.mapping.TranslatorRegistry;
import com.cydevia.synchronizer.mapping.ValueMapping;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.Direction;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.model.TransferItem;
import com.google.inject.Injector;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Field mappings with the translators the synchronizer's module registers.
 */
class FieldMappingTest {

    /**
     * A new folder per test, holding the platform data and a tracker subfolder.
     */
    @TempDir
    File data;

    private TranslatorRegistry registry;

    private ISynchronizationContext context;

    /**
     * The tests fill labels and tags with lists, and their last flag is true; owner and component,
     * with the flag false, hold single strings.
     */
    private final FieldDefinition labels = new FieldDefinition("labels", "Labels", "string", false, true);

    private final FieldDefinition tags = new FieldDefinition("tags", "Tags", "string", false, true);

    /**
     * Runs before every test, so registry and context never carry state from one test to the next.
     */
    @BeforeEach
    void createInjector() {
        Injector injector = GuicePlatform.createGlobalInjector(new PlatformModule(data), new TrackerModule(new File(data, "tracker")),
                new SynchronizerModule());
        registry = injector.getInstance(TranslatorRegistry.class);
        context = injector.getInstance(ISynchronizationContext.class);
    }

    /**
     * Uses no value mappings and nulls for the last two arguments. This six-argument form throws
     * SynchronizationException when no translator fits, as the boolean test shows.
     */
    private ITranslator<?> translator(Side from, FieldDefinition source, FieldDefinition target) {
        return registry.loadTranslator(from, source, target, Collections.<ValueMapping> emptySet(), null, null);
    }

    @Test
    void registryFindsTranslatorsBetweenCompatibleTypesOnly() {
        assertTrue(registry.getCompatibleFieldsFrom(new FieldType("option", true)).contains(new FieldType("string", true)));
        FieldDefinition status = new FieldDefinition("status", "Status", "option", false, false);
        FieldDefinition title = new FieldDefinition("title", "Title", "string", false, false);
        // With no value mappings, the option-to-string translator passes the value open through
        // unchanged.
        assertEquals("open", translator(Side.LEFT, status, title).translateUnidirectional("open", null).getResultValue());

        FieldDefinition done = new FieldDefinition("done", "Done", "boolean", false, false);
        assertThrows(SynchronizationException.class, () -> translator(Side.LEFT, done, title));
        // The seven-argument form with false returns null for the same unsupported pair instead of
        // throwing.
        assertNull(registry.loadTranslator(Side.LEFT, done, title, Collections.<ValueMapping> emptySet(), null, null, false));
    }

    @Test
    void mergesTheChangeOfACollectionIntoTheTargetValue() {
        FieldMapping mapping = new FieldMapping(labels, tags, Direction.BIDIRECTIONAL, null, context,
                translator(Side.LEFT, labels, tags), translator(Side.RIGHT, tags, labels));
        TransferItem source = new TransferItem("L-1");
        source.put("labels", Arrays.asList("ui", "new"));
        Map<String, Object> sourceBaseline = new HashMap<String, Object>();
        // Against this baseline, the source added new and removed old.
        sourceBaseline.put("labels", new LinkedHashSet<String>(Arrays.asList("ui", "old")));
        TransferItem target = new TransferItem("R-1");
        target.put("tags", Arrays.asList("ui", "old", "theirs"));
        TransferItem result = new TransferItem("R-1");

        // The target baseline is empty; only the source's change against its baseline decides the
        // update.
        mapping.mapField(source, sourceBaseline, target, new HashMap<String, Object>(), result, Side.LEFT, new HashMap<String, Object>());

        CollectionUpdate<?> update = (CollectionUpdate<?>) result.getValue("tags");
        // Traced: the target holds ui, old and theirs. Removing old and appending new gives ui,
        // theirs, new, keeping the value only the other side had.
        assertEquals(Arrays.asList("ui", "theirs", "new"), Arrays.asList(update.applyTo(target.getValue("tags")).toArray()),
                "the value added on the other side stays, the one removed here goes");
    }

    @Test
    void singleValueMappedToAMultiValueKeepsTheValueWhereTheTargetHasItTwice() {
        FieldDefinition component = new FieldDefinition("component", "Component", "string", false, false);
        // Translating the single value b against a current target of b, b, a.
        CollectionUpdate<?> update = (CollectionUpdate<?>) translator(Side.LEFT, component, tags)
                .translateUnidirectional("b", Arrays.asList("b", "b", "a")).getResultValue();

        // Applied to b, b, a, the update leaves just b: a is dropped and the duplicate b collapses
        // to one.
        assertEquals(Arrays.asList("b"), Arrays.asList(update.applyTo(Arrays.asList("b", "b", "a")).toArray()));
    }

    @Test
    void singleToMultiMappingKeepsAChangeOfTheMultiSideAndHandsItToTheSingleSide() {
        FieldDefinition assignee = new FieldDefinition("assignee", "Assignee", "string", false, true);
        FieldDefinition owner = new FieldDefinition("owner", "Owner", "string", false, false);
        FieldMapping mapping = new FieldMapping(assignee, owner, Direction.BIDIRECTIONAL, null, context,
                translator(Side.LEFT, assignee, owner), translator(Side.RIGHT, owner, assignee));
        TransferItem left = new TransferItem("L-1");
        left.put("assignee", Arrays.asList("bruno"));
        Map<String, Object> leftBaseline = new HashMap<String, Object>();
        leftBaseline.put("assignee", Arrays.asList("carla"));
        TransferItem right = new TransferItem("R-1");
        right.put("owner", "carla");
        Map<String, Object> rightBaseline = new HashMap<String, Object>();
        rightBaseline.put("owner", "carla");
        TransferItem toRight = new TransferItem("R-1");
        TransferItem toLeft = new TransferItem("L-1");

        // Both passes start from the original items and baselines, not from each other's output.
        mapping.mapField(left, leftBaseline, right, rightBaseline, toRight, Side.LEFT, new HashMap<String, Object>());
        mapping.mapField(right, rightBaseline, left, leftBaseline, toLeft, Side.RIGHT, new HashMap<String, Object>());

        // The left changed from carla to bruno, so the single right field takes bruno.
        assertEquals("bruno", toRight.getValue("owner"));
        CollectionUpdate<?> update = (CollectionUpdate<?>) toLeft.getValue("assignee");
        // The right still equals its baseline carla, so the reverse pass must produce no update,
        // or only an empty one, for assignee.
        assertTrue(update == null || update.isEmpty(), "the unchanged single side must not undo the change: " + update);
    }
}
