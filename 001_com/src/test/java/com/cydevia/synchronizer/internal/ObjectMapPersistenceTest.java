/*
 * Stores baselines through one ObjectMapPersistence over a temporary folder and reads them through
 * a new instance over the same folder. This checks that the baselines live on disk, not in memory.
 * It also checks that only the listed fields of the source item are kept, and that a
 * CollectionUpdate is stored as the resulting collection.
 */
package com.cydevia.synchronizer.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cydevia.cluster.ClusterService;
import com.cydevia.synchronizer.IBaselineProvider;
import com.cydevia.synchronizer.IPersistenceOperation;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.model.TransferItem;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectMapPersistenceTest {

    @TempDir
    File folder;

    @Test
    void baselinesOutliveTheInstanceThatStoredThem() {
        TransferItem source = new TransferItem("WI-1");
        source.put("title", "Login fails");
        source.put("internal", "not read");
        TransferItem mapped = new TransferItem("JIRA-1");
        // Only additions and no removals, so the stored value is expected to be exactly ui and
        // login.
        mapped.put("labels", new CollectionUpdate<String>(Arrays.asList("ui", "login"), Collections.<String> emptySet()));

        IPersistenceOperation operation = new ObjectMapPersistence(folder, new ClusterService()).createOperation("p");
        // With Side.RIGHT the mapped items are read back under RIGHT and the source items under
        // LEFT; title is the only field named as read.
        operation.getBaselineProvider("CYDEVIA", "JIRA").afterUpdate(Arrays.asList(mapped), Arrays.asList(source),
                Arrays.asList("title"), Side.RIGHT);
        operation.close();

        // A fresh instance opens the same folder after the first operation is closed, so nothing
        // it finds can come from the first instance's memory.
        operation = new ObjectMapPersistence(folder, new ClusterService()).createOperation("p");
        IBaselineProvider baselines = operation.getBaselineProvider("CYDEVIA", "JIRA");
        Map<String, Object> left = baselines.loadBaseline("WI-1", Side.LEFT);
        assertEquals("Login fails", left.get("title"));
        assertNull(left.get("internal"), "only the fields read are kept");
        // Compared as sets because the order in which the collection is stored is not asserted.
        assertEquals(new HashSet<String>(Arrays.asList("ui", "login")), new HashSet<Object>((Collection<?>) baselines.loadBaseline("JIRA-1", Side.RIGHT).get("labels")));
        operation.close();
    }
}
