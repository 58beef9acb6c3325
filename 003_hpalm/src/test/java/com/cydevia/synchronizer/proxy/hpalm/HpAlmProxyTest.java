/*
 * Drives HpAlmProxyFactory and its proxies against a server started once for the class from the
 * seed.xml resource. The tests cover connection messages, field and type metadata per entity type,
 * filtered scope reads with item URLs, and update failures. All tests share that server and its
 * data, so the lock test releases its lock at the end. connection and proxy build the
 * configuration, and database settings are added only when a database password is given.
 */
package com.cydevia.synchronizer.proxy.hpalm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.stubs.hpalm.HpAlmServer;
import com.cydevia.synchronizer.internal.ThreadSynchronizationContext;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.hpalm.connector.EntityType;
import com.cydevia.synchronizer.proxy.hpalm.translators.RichTextUtils;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HP ALM connector against the HP ALM stand-in (stubs/hpalm-server and its sample seed). */
class HpAlmProxyTest {

    private static HpAlmServer server;

    /**
     * A new factory for each test, since JUnit by default creates one test instance per method.
     */
    private final HpAlmProxyFactory factory = new HpAlmProxyFactory(new ThreadSynchronizationContext());

    @BeforeAll
    static void start() throws Exception {
        // Runs before any test, and stop below ends the server after all of them.
        server = HpAlmServer.start(0, 0, HpAlmServer.class.getResource("seed.xml"));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HpAlmConnection connection(String password, String databasePassword) {
        HpAlmConnection connection = new HpAlmConnection("hp", "alice", password, server.getUrl());
        // Without a database password the connection has no database settings at all. The
        // test-type metadata and the versioned relation check pass one.
        if (databasePassword != null) {
            connection.setDatabaseConnection(server.getJdbcUrl());
            connection.setDatabaseUser("td");
            connection.setDatabasePassword(databasePassword);
        }
        return connection;
    }

    private IProxy proxy(HpAlmConnection connection, String project, EntityType type, String filter) {
        HpAlmProxyConfiguration configuration = new HpAlmProxyConfiguration();
        configuration.setConnection(connection);
        configuration.setDomain("DEFAULT");
        configuration.setProject(project);
        configuration.setEntityType(type);
        configuration.setFilter(filter);
        return factory.createProxy(configuration);
    }

    /** key -> "type label [ro] [multi]" of each defined field. */
    private static Map<String, String> fields(IProxy proxy) {
        Map<String, String> fields = new TreeMap<>();
        // Example: a multi-valued option field labeled Platforms gives "option Platforms multi",
        // and a read-only date-time field labeled Modified gives "date-time Modified ro". Null is
        // passed as the argument.
        for (FieldDefinition d : proxy.getDefinedFields(null)) {
            fields.put(d.getKey(), d.getType() + " " + d.getLabel() + (d.isReadOnly() ? " ro" : "") + (d.isMultiValued() ? " multi" : ""));
        }
        return fields;
    }

    @Test
    void checkConnection() {
        // checkConnection returns null on success and a message otherwise; these first cases vary
        // the password and the database password.
        assertNull(factory.checkConnection(connection("secret", null)));
        assertEquals("Invalid user or password.", factory.checkConnection(connection("wrong", null)));
        assertNull(factory.checkConnection(connection("secret", "tdpass")));
        assertTrue(factory.checkConnection(connection("secret", "wrong")).startsWith("The database connection failed: "));
        HpAlmConnection otherAdminDb = connection("secret", "tdpass");
        otherAdminDb.setAdminDBName("site_db");
        // The database login works, but the named administration database does not exist.
        assertEquals("No administration database: site_db", factory.checkConnection(otherAdminDb));
        // With a changed path in the server URL nothing answers there, so the message names the
        // server.
        assertTrue(factory.checkConnection(new HpAlmConnection("hp", "alice", "secret", server.getUrl().replace("/qcbin", "/nothing")))
                .startsWith("The server at "));
    }

    @Test
    void mappingMetadata() {
        IProxy defects = proxy(connection("secret", null), "Demo", EntityType.DEFECT, null);
        Map<String, String> fields = fields(defects);
        assertEquals("string Summary", fields.get("name"));
        assertEquals("option Status", fields.get("status"));
        assertEquals("option Platforms multi", fields.get("user-01"));
        assertEquals("user Detected By", fields.get("detected-by"));
        assertEquals("date Detected on Date", fields.get("creation-time"));
        assertEquals("date-time Modified ro", fields.get("last-modified"));
        assertEquals("hpalm:memo Description", fields.get("description"));
        assertEquals("attachment Attachment multi", fields.get("attachments"));
        assertEquals("option Type ro", fields.get("type"));
        // Defects get a multi-valued relations field and a single type, defect.
        assertEquals("relation Relations multi", fields.get("relations"));
        assertEquals("[defect]", defects.getDefinedTypes().stream().map(o -> o.getId()).collect(Collectors.toList()).toString());
        // Each proxy is closed before the next one is opened.
        defects.close();

        IProxy requirements = proxy(connection("secret", null), "Demo", EntityType.REQUIREMENT, null);
        fields = fields(requirements);
        assertEquals("option Type", fields.get("type"));
        // Requirements expose parent-id with an unknown type and have no relations field; their
        // types are listed as id and name.
        assertEquals("unknown Parent ro", fields.get("parent-id"));
        assertNull(fields.get("relations"));
        assertEquals("[3 Functional, 4 Business]",
                requirements.getDefinedTypes().stream().map(o -> o.getId() + " " + o.getName()).collect(Collectors.toList()).toString());
        requirements.close();

        // Test metadata is read with a database connection. steps is a read-only count, while
        // testSteps holds the design steps in a connector-specific type.
        IProxy tests = proxy(connection("secret", "tdpass"), "Demo", EntityType.TEST, null);
        fields = fields(tests);
        assertEquals("option Type ro", fields.get("type"));
        assertEquals("unknown Step Count ro", fields.get("steps"));
        assertEquals("hpalm:testSteps Design Steps", fields.get("testSteps"));
        assertEquals("relation Relations multi", fields.get("relations"));
        assertEquals("[MANUAL, QUICKTEST_TEST]", tests.getDefinedTypes().stream().map(o -> o.getId()).collect(Collectors.toList()).toString());
        tests.close();
    }

    @Test
    void scopeWithQuotedFilterAcrossPagesAndItemUrl() {
        HpAlmConnection connection = new HpAlmConnection("hp", "alice", "secret", server.getUrl());
        // The filter mixes a double-quoted value with spaces, a bare value and a single-quoted
        // value in an or list, and three defects match.
        IProxy defects = proxy(connection, "Demo", EntityType.DEFECT, "name[\"Crash on save\"] or status[Closed or 'In Progress']");
        List<String> keys = Arrays.asList("name", IProxy.KEY_ITEM_URL);
        Map<String, Object> urls = new TreeMap<>();
        defects.getScopeItems(keys).forEach(item -> urls.put(item.getId(), item.getValue(IProxy.KEY_ITEM_URL)));
        // Each item URL names the project, the domain and the server address without its scheme,
        // path included, and then the defect id.
        String host = server.getUrl().replace("http://", "");
        assertEquals(Map.of("DEF-1", "td://Demo.DEFAULT." + host + "/Defects?Action=FindDefect&DefectID=1",
                "DEF-2", "td://Demo.DEFAULT." + host + "/Defects?Action=FindDefect&DefectID=2",
                "DEF-3", "td://Demo.DEFAULT." + host + "/Defects?Action=FindDefect&DefectID=3"), urls);
        defects.close();
    }

    @Test
    void updateOfAnEntityLockedByAnotherSessionReportsAnError() throws Exception {
        // A second client with its own cookie store acts as a separate session.
        HttpClient other = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String credentials = Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
        other.send(HttpRequest.newBuilder(URI.create(server.getUrl() + "/authentication-point/authenticate"))
                .header("Authorization", "Basic " + credentials).build(), HttpResponse.BodyHandlers.discarding());
        String lock = "/rest/domains/DEFAULT/projects/Demo/defects/3/lock";
        for (String path : List.of("/rest/site-session", lock)) {
            // Opens a site session and locks defect 3 within that session.
            other.send(HttpRequest.newBuilder(URI.create(server.getUrl() + path)).POST(HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.discarding());
        }
        IProxy defects = proxy(connection("secret", null), "Demo", EntityType.DEFECT, null);
        TransferItem item = new TransferItem("DEF-3");
        item.put("name", "Renamed");
        // The proxy's session does not hold the lock, so the update comes back as an error result
        // rather than an exception, and the server keeps the old name.
        assertTrue(defects.update(Collections.singletonList(item)).get(0).hasError());
        assertEquals("Typo in menu", server.entity("DEFAULT", "Demo", "defect", 3).get("name"));
        defects.close();
        // Releases the lock so that later tests on the shared server can change defect 3.
        other.send(HttpRequest.newBuilder(URI.create(server.getUrl() + lock)).DELETE().build(), HttpResponse.BodyHandlers.discarding());
    }

    @Test
    void externalImageWhoseAddressHasADollarSignBecomesItsPlaceholder() {
        // Null is passed as the second argument, as in CommentsToMemoTranslator. The address keeps
        // its dollar sign verbatim inside the placeholder.
        String memo = new RichTextUtils(new ThreadSynchronizationContext())
                .convertRichTextContent("<p><img src=\"http://example.org/$logo.png\"></p>", null);
        assertTrue(memo.contains("[External Image: See http://example.org/$logo.png]"), memo);
    }

    @Test
    void versionedProjectRefusesDatabaseRelationChanges() {
        IProxy requirements = proxy(connection("secret", "tdpass"), "Versioned", EntityType.REQUIREMENT, null);
        List<String> keys = Collections.singletonList("relations");
        TransferItem item = new TransferItem("REQ-7");
        // Nothing is added, and the relation to REQ-8 is removed.
        item.put("relations", new CollectionUpdate<Relation>(Collections.<Relation>emptyList(),
                Collections.singletonList(new Relation("requirement_relates_to", "REQ-8"))));
        UpdateResult result = requirements.update(Collections.singletonList(item)).get(0);
        // With a database connection on a version-controlled project, the change is refused and
        // reported in the result's error text.
        assertTrue(result.getError().contains("Can't update database field in version controlled project."), result.getError());
        // The relation is still present afterward, and the server reports version number 2 for the
        // entity.
        assertEquals(Collections.singletonList(new Relation("requirement_relates_to", "REQ-8")),
                requirements.getItems(Collections.singletonList("REQ-7"), keys).iterator().next().getValue("relations"));
        assertEquals("2", server.entity("DEFAULT", "Versioned", "requirement", 7).get("vc-version-number"));
        requirements.close();
    }
}
