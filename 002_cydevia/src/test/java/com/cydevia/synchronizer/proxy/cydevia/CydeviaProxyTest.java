/*
 * Calls the tracker proxy directly, without a job, to read scope items and single items, reject a
 * bad query, create and update items, delete them, and place them in a document hierarchy. Each
 * test rewrites P.json from PROJECT and builds a new injector, so changes never carry over between
 * tests. The helpers build proxies for a project or a document scope, create TransferItems from
 * key/value pairs, and collect results into a map sorted by item id.
 */
package com.cydevia.synchronizer.proxy.cydevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cydevia.alm.tracker.internal.TrackerModule;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.guice.internal.PlatformModule;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.internal.SynchronizerModule;
import com.cydevia.synchronizer.model.Attachment;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.CreateResult;
import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.ItemKey;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.cydevia.internal.GuiceModule;
import com.cydevia.synchronizer.proxy.cydevia.internal.actions.MoveToTrash;
import com.cydevia.synchronizer.proxy.cydevia.model.Comment;
import com.cydevia.synchronizer.proxy.cydevia.model.Hyperlink;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy as the sync engine calls it, on a tracker seeded with project P: document
 * _default/Spec holds the title P-1 and under it P-2; P-3 is outside the document.
 */
class CydeviaProxyTest {

    /**
     * risk is an enum custom field for every type (the * key) with values low and high. P-2's
     * description shows Spec's attachment logo.png as an image.
     */
    private static final String PROJECT = "{\"customFields\": {\"*\": {\"risk\": \"enum:risk\"}},"
            + " \"enums\": {\"risk\": [\"low\", \"high\"]},"
            + " \"documents\": [{\"name\": \"Spec\", \"attachments\": {\"logo.png\": \"aGVsbG8=\"}, \"structure\": [{\"item\": \"P-1\", \"children\": [{\"item\": \"P-2\"}]}]}],"
            + " \"workItems\": ["
            + "  {\"id\": \"P-1\", \"type\": \"heading\", \"title\": \"Spec\", \"document\": \"_default/Spec\"},"
            + "  {\"id\": \"P-2\", \"type\": \"requirement\", \"title\": \"Alpha\", \"status\": \"open\", \"priority\": \"high\","
            + "   \"assignee\": [\"anna\"], \"document\": \"_default/Spec\", \"description\": \"<p><img src=\\\"attachment:logo.png\\\"></p>\"},"
            + "  {\"id\": \"P-3\", \"type\": \"task\", \"title\": \"Beta\", \"status\": \"done\"}]}";

    @TempDir
    File data;

    private CydeviaProxyFactory factory;

    @BeforeEach
    void startPlatform() throws Exception {
        File tracker = new File(data, "tracker");
        tracker.mkdirs();
        // Written before the injector is built, so the tracker module reads this seed.
        Files.writeString(new File(tracker, "P.json").toPath(), PROJECT);
        factory = GuicePlatform.createGlobalInjector(new PlatformModule(data), new TrackerModule(tracker),
                new SynchronizerModule(), new GuiceModule()).getInstance(CydeviaProxyFactory.class);
    }

    private IProxy proxy(String query, String document) {
        CydeviaProxyConfiguration configuration = new CydeviaProxyConfiguration();
        configuration.setProject("P");
        configuration.setQuery(query);
        configuration.setUseCurrentUser(true);
        // A null document gives project scope. With a document, useTitleAsRoot makes the title
        // item P-1 the root, so the hierarchy and delete tests show that P-1 is never among the
        // scope items and that its children report a null parent.
        if (document != null) {
            configuration.setSpace("_default");
            configuration.setDocument(document);
            configuration.setUseTitleAsRoot(true);
        }
        return factory.createProxy(configuration);
    }

    /** @return the items' values by item id */
    private static Map<String, Map<String, Object>> values(Collection<TransferItem> items) {
        // Sorted by id so that List.copyOf(keySet()) has a stable order; on a duplicate id the
        // first item's values are kept.
        return items.stream().collect(Collectors.toMap(TransferItem::getId, TransferItem::getValues, (a, b) -> a, TreeMap::new));
    }

    /** @return an item of the tracker, or of the other side when the key is foreign */
    private static TransferItem item(ItemKey key, Object... keysAndValues) {
        TransferItem item = new TransferItem(key);
        // Reads keysAndValues as alternating key and value; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            item.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return item;
    }

    private static ItemKey id(String id) {
        // A key of a tracker item, such as P/P-2. foreign below marks a key from the other side,
        // and update creates a new item for it.
        return new ItemKey(id, false);
    }

    private static ItemKey foreign(String id) {
        return new ItemKey(id, true);
    }

    private static void assertSuccess(List<UpdateResult> results) {
        results.forEach(result -> assertFalse(result.hasError(), result.getError()));
    }

    @Test
    void scopeQueryReturnsMatchingItemsWithTheirValues() {
        // Only P-2 has status open, and assignee comes back as a list even with one value.
        Map<String, Map<String, Object>> items = values(proxy("status:open", null)
                .getScopeItems(List.of("title", "status", "priority", "assignee")));

        assertEquals(List.of("P/P-2"), List.copyOf(items.keySet()));
        assertEquals(Map.of("title", "Alpha", "status", "open", "priority", "high", "assignee", List.of("anna")),
                items.get("P/P-2"));
    }

    @Test
    void documentScopeAppliesQueryToItemsOfTheDocumentOnly() {
        // P-3 matches the query but lies outside Spec, and P-1 has no status, so only P-2 remains.
        IProxy proxy = proxy("status:open OR status:done", "Spec");

        assertEquals(List.of("P/P-2"), List.copyOf(values(proxy.getScopeItems(List.of("title"))).keySet()));
    }

    @Test
    void projectScopeReadsTheImageOfAnItemsDocument() {
        // Even at project scope, the attachment read is the one stored on P-2's document, named
        // with the DOCATTACHMENT_ prefix.
        TransferItem item = proxy(null, null).getItems(List.of("P/P-2"), List.of("description", "attachments")).iterator().next();

        @SuppressWarnings("unchecked")
        Collection<Attachment> attachments = (Collection<Attachment>) item.getValue("attachments");
        assertEquals(List.of("DOCATTACHMENT_logo.png"), attachments.stream().map(Attachment::getFileName).collect(Collectors.toList()));
    }

    @Test
    void invalidQueryGivesInvalidQueryMessage() {
        // The unbalanced parenthesis fails already in createProxy; the message is the localized
        // invalidQuery text with the query as its argument.
        SynchronizationException e = assertThrows(SynchronizationException.class, () -> proxy("status:(open", null));

        assertEquals(Localization.getString("synchronizer.cydevia.invalidQuery", new String[] { "status:(open" }), e.getMessage());
    }

    @Test
    void updateCreatesWorkItems() {
        IProxy proxy = proxy(null, null);
        // A foreign key has no tracker item, so update creates one. risk is accepted because the *
        // custom field covers the task type too.
        List<UpdateResult> results = proxy.update(List.of(item(foreign("JIRA-1"), "type", "task", "title", "Gamma", "risk", "high")));

        assertSuccess(results);
        // P-1 to P-3 exist, so the new item gets P-4, with the project prefix.
        assertEquals("P/P-4", ((CreateResult) results.get(0)).getCreatedId());
        assertEquals(Map.of("P/P-4", Map.of("type", "task", "title", "Gamma", "risk", "high")),
                values(proxy.getItems(List.of("P/P-4"), List.of("type", "title", "risk"))));
    }

    @Test
    void updateChangesFieldsOptionsCommentsLinksAndHyperlinks() {
        IProxy proxy = proxy(null, null);
        Comment comment = new Comment("bob", "Review", "Looks good", new Date(1000));
        Relation relation = new Relation("relates_to", "P/P-3");
        Hyperlink hyperlink = new Hyperlink("https://example.org", "ref_ext");

        // CollectionUpdate takes the added values first and the removed ones second. The single
        // assignee is replaced by another, while comments, links and hyperlinks each gain one
        // entry and lose none.
        assertSuccess(proxy.update(List.of(item(id("P/P-2"), "title", "Alpha 2", "priority", "low",
                "assignee", new CollectionUpdate<>(List.of("bob"), List.of("anna")),
                "comments", new CollectionUpdate<>(List.of(comment), null),
                "linkedWorkItems", new CollectionUpdate<>(List.of(relation), null),
                "hyperlinks", new CollectionUpdate<>(List.of(hyperlink), null)))));

        // Read back, each collection holds exactly the added element; the equals of Comment,
        // Relation and Hyperlink lets these compare.
        assertEquals(Map.of("title", "Alpha 2", "priority", "low", "assignee", List.of("bob"), "comments", List.of(comment),
                "linkedWorkItems", List.of(relation), "hyperlinks", List.of(hyperlink)),
                values(proxy.getItems(List.of("P/P-2"), List.of("title", "priority", "assignee", "comments",
                        "linkedWorkItems", "hyperlinks"))).get("P/P-2"));
    }

    @Test
    void deleteRemovesWorkItemsFromProjectAndDocument() {
        // P-3 is in no document and P-2 is in Spec; the assertions below show that the two deletes
        // end differently.
        assertSuccess(proxy(null, null).delete(List.of("P/P-3", "P/P-2")));

        assertEquals(Map.of(), values(proxy(null, "Spec").getScopeItems(List.of("title"))));
        // Only P-2 is still readable: P-3 was deleted from the project, while P-2 only left Spec.
        assertEquals(Map.of("P/P-2", Map.of("title", "Alpha")),
                values(proxy(null, null).getItems(List.of("P/P-2", "P/P-3"), List.of("title"))),
                "an item of a document only leaves the document");
    }

    @Test
    void updatePlacesAndMovesItemsInDocumentHierarchy() {
        IProxy proxy = proxy(null, "Spec");

        // R-1 becomes P-4 at the top level at position 0. R-2 becomes P-5 under R-1; its parent is
        // given by the foreign key because R-1 has no tracker id until this same update creates
        // it.
        assertSuccess(proxy.update(List.of(item(foreign("R-1"), "type", "requirement", "title", "Gamma", "hierarchy", new Hierarchy(null, 0)),
                item(foreign("R-2"), "type", "requirement", "title", "Delta", "hierarchy", Hierarchy.withParentKey(foreign("R-1"), 0)))));
        // Trace: P-2 began at the top level at position 0, and inserting P-4 pushed it to 1. The
        // move then puts P-2 first under P-4, which pushes P-5 from 0 to 1.
        assertSuccess(proxy.update(List.of(item(id("P/P-2"), "hierarchy", new Hierarchy("P/P-4", 0)))));

        assertEquals(Map.of("P/P-2", Map.of("hierarchy", new Hierarchy("P/P-4", 0)),
                "P/P-4", Map.of("hierarchy", new Hierarchy(null, 0)),
                "P/P-5", Map.of("hierarchy", new Hierarchy("P/P-4", 1))),
                values(proxy.getScopeItems(List.of("hierarchy"))));
    }

    @Test
    void moveToTrashDropsGivenItemsFromDocument() {
        new MoveToTrash().execute(proxy(null, "Spec"), List.of("P/P-2"));

        assertEquals(Map.of(), values(proxy(null, "Spec").getScopeItems(List.of("title"))));
        // P-2 still matches status:open at project scope, so the action removed it from Spec only.
        assertEquals(List.of("P/P-2"), List.copyOf(values(proxy("status:open", null).getScopeItems(List.of("title"))).keySet()));
    }
}
