package com.cydevia.synchronizer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class CollectionUpdateTest {

    @Test
    void appliesAddedThenRemovedKeepingTheCurrentOrder() {
        List<String> target = new ArrayList<String>(Arrays.asList("c", "a", "b"));
        CollectionUpdate<String> update = new CollectionUpdate<String>(Arrays.asList("d", "a"), target);
        // the update holds a copy of the live target value
        target.clear();
        update.getRemoved().remove("c");

        assertEquals(Arrays.asList("c", "d"), new ArrayList<String>(update.applyTo(Arrays.asList("c", "a", "b"))));
        assertEquals(Arrays.asList("d"), new ArrayList<String>(update.applyTo(null)));
        assertTrue(new CollectionUpdate<String>(null, Collections.<String> emptySet()).isEmpty());
    }
}
