package com.cydevia.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.ITransactionService;
import com.cydevia.stubs.hpalm.HpAlmServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sync pairs between the tracker's project P and project DEFAULT/Demo of the HP ALM stand-in (its
 * sample seed), executed through the host's REST API.
 */
class HpAlmSyncTest {

    private static final String TRACKER = "{\"enums\": {\"testing/test-step-keys\": [\"step\", \"description\", \"expectedResult\"]},"
            + " \"customFields\": {\"testcase\": {\"testSteps\": {\"name\": \"Steps\", \"type\": \"struct:TestSteps\"}}},"
            + " \"documents\": [{\"name\": \"Spec\", \"structure\": [{\"item\": \"P-10\", \"children\": [{\"item\": \"P-11\", \"children\": [{\"item\": \"P-12\"}]}]}]}],"
            + " \"workItems\": ["
            + "  {\"id\": \"P-1\", \"type\": \"defect\", \"title\": \"Button misplaced\", \"description\": \"<p>The <i>OK</i> button</p>\", \"status\": \"open\","
            + "   \"comments\": [{\"title\": \"Seen\", \"text\": \"On the start page\", \"author\": \"anna\", \"created\": \"2024-05-01T10:00:00Z\"}],"
            + "   \"attachments\": [{\"id\": \"1\", \"fileName\": \"shot.png\", \"title\": \"Shot\", \"data\": \"aGVsbG8=\"}],"
            + "   \"linkedWorkItems\": [{\"role\": \"relates_to\", \"item\": \"P-2\"}]},"
            + "  {\"id\": \"P-2\", \"type\": \"defect\", \"title\": \"Menu cut off\", \"status\": \"done\"},"
            + "  {\"id\": \"P-3\", \"type\": \"task\", \"title\": \"Obsolete\"},"
            + "  {\"id\": \"P-10\", \"type\": \"heading\", \"title\": \"Spec\", \"document\": \"_default/Spec\"},"
            + "  {\"id\": \"P-11\", \"type\": \"requirement\", \"title\": \"Export\", \"document\": \"_default/Spec\"},"
            + "  {\"id\": \"P-12\", \"type\": \"requirement\", \"title\": \"Export as CSV\", \"document\": \"_default/Spec\","
            + "   \"linkedWorkItems\": [{\"role\": \"relates_to\", \"item\": \"P-11\"}]}]}";

    private static final String HP = "{\"proxyType\": \"HpAlmProxyConfiguration\", \"domain\": \"DEFAULT\", \"project\": \"Demo\","
            + " \"connection\": {\"connectionType\": \"HpAlmConnection\", \"id\": \"hp\"}, ";

    private static final String CYDEVIA = "{\"proxyType\": \"CydeviaProxyConfiguration\", \"project\": \"P\", \"useCurrentUser\": true, ";

    private static final HttpClient HTTP = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @TempDir
    static File folder;

    private static HpAlmServer server;

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        server = HpAlmServer.start(0, 0, HpAlmServer.class.getResource("seed.xml"));
        new File(folder, "data/tracker").mkdirs();
        Files.writeString(new File(folder, "data/tracker/P.json").toPath(), TRACKER);
        host = Host.start(0, new File(folder, "data"));
        rest("POST", "rest/projects/P/connections", "{\"connectionType\": \"HpAlmConnection\", \"id\": \"hp\", \"user\": \"alice\", \"password\": \"secret\","
                + " \"server\": \"" + server.getUrl() + "\", \"databaseConnection\": \"" + server.getJdbcUrl() + "\","
                + " \"databaseUser\": \"td\", \"databasePassword\": \"tdpass\"}");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
        server.stop();
    }

    private static String rest(String method, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/synchronizer/" + path));
        request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        HttpResponse<String> response = HTTP.send(request.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(response.statusCode() < 300, method + " " + path + ": " + response.statusCode() + " " + response.body());
        return response.body();
    }

    /**
     * Creates the sync pair; types is "leftType=rightType", each field "left right direction [leftValue=rightValue ...]" ("+" for
     * blanks); a field starting with "*" is mapped for those types only, the others for all.
     */
    private static void pair(String id, String types, String left, String right, String options, String... fields) throws Exception {
        StringBuilder common = new StringBuilder();
        StringBuilder typed = new StringBuilder();
        for (String field : fields) {
            String[] parts = field.replace("*", "").split(" ");
            StringBuilder values = new StringBuilder();
            for (int i = 3; i < parts.length; i++) {
                String[] value = parts[i].replace('+', ' ').split("=");
                values.append(i > 3 ? ", " : "").append("{\"left\": \"").append(value[0]).append("\", \"right\": \"").append(value[1]).append("\"}");
            }
            StringBuilder mappings = field.startsWith("*") ? typed : common;
            mappings.append(mappings.length() > 0 ? ", " : "").append("{\"left\": \"").append(parts[0]).append("\", \"right\": \"").append(parts[1])
                    .append("\", \"direction\": \"").append(parts[2]).append("\", \"primaryDirection\": \"LEFT_TO_RIGHT\", \"valueMappings\": [")
                    .append(values).append("]}");
        }
        String group = "{\"leftType\": \"" + types.split("=")[0] + "\", \"rightType\": \"" + types.split("=")[1] + "\", \"fieldMappings\": [";
        rest("POST", "rest/projects/P/sync_pairs", "{\"id\": \"" + id + "\", " + options + ", \"left\": " + CYDEVIA + left + "}, \"right\": " + HP + right
                + "}, \"mapping\": {\"hierarchyDirection\": \"BIDIRECTIONAL\", \"primaryHierarchyDirection\": \"LEFT_TO_RIGHT\","
                + " \"defaultMappingGroup\": " + group + common + "]}, \"fieldMappingGroups\": [" + (typed.length() > 0 ? group + typed + "]}" : "") + "]}}");
    }

    /** Executes the sync pair as a job and returns its log once it has ended without errors. */
    private static String execute(String pair) throws Exception {
        String path = "rest/projects/P/sync_pairs/" + pair;
        String last = rest("GET", path + "/lastJobId", null);
        rest("POST", path + "/execute", null);
        String job = last;
        for (int i = 0; i < 200 && job.equals(last); i++) {
            Thread.sleep(50);
            job = rest("GET", path + "/lastJobId", null);
        }
        String log = host.getJobService().awaitJob(job, 60).getLog();
        assertTrue(log.contains("Job ended: STATE_FINISHED, OK"), log);
        return log;
    }

    /** The tracker's work items of project P by title, as the tracker wrote them after the sync. */
    private static JsonNode item(String title) throws Exception {
        for (JsonNode item : new ObjectMapper().readTree(new File(folder, "data/tracker/P.json")).get("workItems")) {
            if (item.path("title").asText().equals(title)) {
                return item;
            }
        }
        throw new AssertionError("No work item " + title);
    }

    /** The new entity of the stand-in with that name. */
    private static int hpId(String type, String name) {
        for (int id = 1; id < 20; id++) {
            Map<String, String> entity = server.entity("DEFAULT", "Demo", type, id);
            if (entity != null && name.equals(entity.get("name"))) {
                return id;
            }
        }
        throw new AssertionError("No " + type + " " + name);
    }

    @Test
    void defectsBothWays() throws Exception {
        pair("defects", "defect=defect", "\"query\": \"type:defect\"", "\"entityType\": \"DEFECT\"", "\"newItemDirection\": \"BIDIRECTIONAL\"",
                "type type RIGHT_TO_LEFT defect=defect", "title name BIDIRECTIONAL", "description description BIDIRECTIONAL",
                "status status BIDIRECTIONAL open=Open inProgress=In+Progress done=Closed", "comments dev-comments LEFT_TO_RIGHT",
                "attachments attachments BIDIRECTIONAL", "linkedWorkItems relations BIDIRECTIONAL relates_to=defect_relates_to");
        execute("defects");

        int button = hpId("defect", "Button misplaced");
        Map<String, String> defect = server.entity("DEFAULT", "Demo", "defect", button);
        assertEquals("Open", defect.get("status"));
        assertTrue(defect.get("description").contains("<p>The <i>OK</i> button</p>"), defect.get("description"));
        assertTrue(defect.get("dev-comments").matches("(?s).*<b>anna, 2024-05-01 \\d\\d:00:00: Seen</b>.*On the start page.*"), defect.get("dev-comments"));
        assertEquals("hello", new String(server.attachments("DEFAULT", "Demo", "defect", button).get("shot.png")));
        assertEquals(List.of("defect-" + hpId("defect", "Menu cut off")), server.defectLinks("DEFAULT", "Demo", button));

        JsonNode crash = item("Crash on save");
        assertEquals("defect", crash.get("type").asText());
        assertEquals("open", crash.get("status").asText());
        assertEquals("<p>Saving <b>crashes</b></p>", crash.get("description").asText());
        assertEquals("c3RhY2sgdHJhY2U=", crash.get("attachments").get(0).get("data").asText());
        assertEquals("P/" + item("Slow start").get("id").asText(), crash.get("linkedWorkItems").get(0).get("item").asText());
        assertEquals("inProgress", item("Typo in menu").get("status").asText());
    }

    @Test
    void requirementsWithHierarchyAndTraces() throws Exception {
        pair("requirements", "requirement=3", "\"query\": \"type:requirement\", \"space\": \"_default\", \"document\": \"Spec\", \"useTitleAsRoot\": true",
                "\"entityType\": \"REQUIREMENT\"", "\"newItemDirection\": \"BIDIRECTIONAL\"", "type type BIDIRECTIONAL requirement=3",
                "title name BIDIRECTIONAL", "linkedWorkItems relations BIDIRECTIONAL relates_to=requirement_relates_to");
        execute("requirements");

        int export = hpId("requirement", "Export");
        int csv = hpId("requirement", "Export as CSV");
        assertEquals("0", server.entity("DEFAULT", "Demo", "requirement", export).get("parent-id"));
        assertEquals(String.valueOf(export), server.entity("DEFAULT", "Demo", "requirement", csv).get("parent-id"));
        List<String> traces = new ArrayList<>();
        try (Connection db = DriverManager.getConnection(server.getJdbcUrl(), "td", "tdpass");
                ResultSet rows = db.createStatement().executeQuery("SELECT RT_FROM_REQ_ID, RT_TO_REQ_ID FROM DBO.REQ_TRACE ORDER BY RT_TRACE_ID")) {
            while (rows.next()) {
                traces.add(rows.getInt(1) + ">" + rows.getInt(2));
            }
        }
        assertTrue(traces.contains(csv + ">" + export), traces.toString());

        String structure = new ObjectMapper().readTree(new File(folder, "data/tracker/P.json")).get("documents").get(0).get("structure").toString();
        assertTrue(structure.contains("{\"item\":\"P/" + item("Login").get("id").asText() + "\",\"children\":[{\"item\":\"P/"
                + item("Password rules").get("id").asText() + "\"}]}"), structure);
        assertEquals("P/" + item("Logout").get("id").asText(), item("Password rules").get("linkedWorkItems").get(0).get("item").asText());
    }

    @Test
    void testsWithDesignStepsFromTheDatabase() throws Exception {
        pair("tests", "testcase=MANUAL", "\"query\": \"type:testcase\"", "\"entityType\": \"TEST\"", "\"newItemDirection\": \"RIGHT_TO_LEFT\"",
                "type type RIGHT_TO_LEFT testcase=MANUAL", "title name RIGHT_TO_LEFT", "*testSteps testSteps RIGHT_TO_LEFT");
        execute("tests");

        JsonNode steps = item("Login works").get("testSteps");
        assertEquals("[\"step\",\"description\",\"expectedResult\"]", steps.get("keys").toString());
        assertEquals("[\"Step 1\",\"Open the login page\",\"The page shows\"]", steps.get("steps").get(0).get("values").toString());
        assertEquals("[\"Step 2\",\"Log in as alice\",\"Welcome, alice\"]", steps.get("steps").get(1).get("values").toString());
    }

    @Test
    void deletionInTheTrackerDeletesTheDefect() throws Exception {
        pair("deletion", "task=defect", "\"query\": \"type:task\"", "\"entityType\": \"DEFECT\", \"filter\": \"name[Obsolete]\"",
                "\"newItemDirection\": \"LEFT_TO_RIGHT\", \"deleteDirection\": \"LEFT_TO_RIGHT\"", "title name LEFT_TO_RIGHT");
        execute("deletion");
        int obsolete = hpId("defect", "Obsolete");

        ITransactionService transaction = host.getInjector().getInstance(ITransactionService.class);
        transaction.beginTx();
        host.getInjector().getInstance(ITrackerService.class).getTrackerProject("P").getWorkItem("P-3").delete();
        transaction.endTx(false);
        assertTrue(execute("deletion").contains("successfully deleted"));
        assertNull(server.entity("DEFAULT", "Demo", "defect", obsolete));
    }
}
