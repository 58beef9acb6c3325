package com.cydevia.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.stubs.doors.DoorsClient;
import com.cydevia.stubs.doors.DoorsDatabase;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.proxy.configuration.FieldMapping;
import com.cydevia.synchronizer.proxy.configuration.MappingConfiguration;
import com.cydevia.synchronizer.proxy.configuration.MappingGroup;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;
import com.cydevia.synchronizer.proxy.configuration.ValueMapping;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;
import com.cydevia.synchronizer.proxy.doors.IDoorsConnection;
import com.cydevia.synchronizer.proxy.doors.IDoorsService;
import com.cydevia.synchronizer.proxy.doors.ProjectNode;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DOORS connector against the stand-in DOORS client, through the host.
 */
class DoorsTest {

    @TempDir
    static File folder;

    static Host host;

    static final HttpClient HTTP = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void start() throws Exception {
        File tracker = new File(folder, "data/tracker");
        tracker.mkdirs();
        Files.writeString(new File(tracker, "p1.json").toPath(), "{\"enums\": {\"variants\": [\"basic\", \"comfort\", \"sport\"]}, "
                + "\"customFields\": {\"*\": {\"variants\": \"list:enum:variants\"}}, "
                + "\"documents\": [{\"name\": \"Brakes\", \"allowedTypes\": [\"heading\", \"requirement\"]}], \"workItems\": []}");
        Files.writeString(new File(tracker, "p2.json").toPath(), "{\"workItems\": []}");
        host = Host.start(0, new File(folder, "data"));
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * Starts the DOORS client for the connection on its own copy of the seed database, the file
     * {@code <connection id>.xml}; it ends when the connection is closed.
     */
    static Thread startClient(String connectionId) throws Exception {
        File database = new File(folder, connectionId + ".xml");
        try (InputStream seed = DoorsClient.class.getResourceAsStream("database.xml")) {
            // Each connection id gets its own database file, so a heading saved by one test never
            // reaches another test's client.
            Files.copy(seed, database.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Thread client = new Thread(new DoorsClient(host.getBaseUrl(), connectionId, DoorsDatabase.load(database)));
        // As a daemon, a client that never ends cannot keep the test JVM alive.
        client.setDaemon(true);
        client.start();
        return client;
    }

    static HttpResponse<String> send(String method, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/synchronizer/" + path));
        request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return HTTP.send(request.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
    }

    /** @return the body of a REST call below /synchronizer/, failing on an error status */
    static String rest(String method, String path, String json) throws Exception {
        HttpResponse<String> response = send(method, path, json);
        assertTrue(response.statusCode() < 300, method + " " + path + ": " + response.statusCode() + " " + response.body());
        return response.body();
    }

    /** Creates a global DOORS connection and starts the DOORS client with the id its start script names. */
    static Thread connect(String id) throws Exception {
        rest("POST", "rest/global/connections", "{\"connectionType\": \"DoorsConnectionConfiguration\", \"id\": \"" + id + "\"}");
        for (JsonNode connection : new ObjectMapper().readTree(rest("GET", "rest/global/connections", null))) {
            if (connection.get("id").asText().equals(id)) {
                String script = connection.get("script").asText();
                String url = host.getBaseUrl() + "/synchronizer/doors/connections/";
                // The client id is the text after ".../synchronizer/doors/connections/" up to the
                // next slash, whitespace or quote, so a script naming
                // ".../connections/doors-sync/x" yields "doors-sync".
                return startClient(script.substring(script.indexOf(url) + url.length()).split("[/\\s\"]")[0]);
            }
        }
        throw new AssertionError("No connection " + id);
    }

    @Test
    void connectionLoadsProjectsAndContent() throws Exception {
        IDoorsConnection connection = host.getInjector().getInstance(IDoorsService.class).createConnection();
        assertTrue(connection.getConnectionScript().contains(host.getBaseUrl() + "/synchronizer/doors/connections/" + connection.getId()));
        Thread client = startClient(connection.getId());
        connection.waitForClientConnection();

        assertEquals(List.of("Braking System", "Chassis"), connection.loadProjects());
        ProjectNode folderNode = connection.getProjectByName("Braking System").loadContent().getChildren().get(0);
        assertEquals("Requirements", folderNode.getName());
        assertEquals(List.of("00000021", "00000022"), folderNode.getChildren().stream().map(ProjectNode::getId).toList());
        // a failing DXL script is reported to the waiting caller
        SynchronizationException error = assertThrows(SynchronizationException.class, () -> connection.getProjectByName("Nothing").loadContent());
        assertTrue(error.getMessage().contains("No project Nothing"), error.getMessage());

        connection.close();
        client.join(5000);
        assertFalse(client.isAlive());
    }

    static JsonNode field(JsonNode fields, String key) {
        for (JsonNode field : fields) {
            if (field.get("key").asText().equals(key)) {
                return field;
            }
        }
        throw new AssertionError("No field " + key);
    }

    @Test
    void metadataForTheMapping() throws Exception {
        Thread client = connect("doors-metadata");
        String configuration = "{\"proxyType\": \"DoorsProxyConfiguration\", \"moduleId\": \"00000021\", "
                + "\"connection\": {\"connectionType\": \"DoorsConnectionConfiguration\", \"id\": \"doors-metadata\"}}";
        // The same configuration with an unknown module id must be refused with status 400 and a
        // message naming that id.
        HttpResponse<String> missing = send("POST", "rest/proxyInstance/", configuration.replace("00000021", "00000099"));
        assertEquals(400, missing.statusCode());
        assertTrue(missing.body().contains("Module with ID: 00000099 does not exist"), missing.body());
        String proxy = rest("POST", "rest/proxyInstance/", configuration);
        JsonNode metadata = new ObjectMapper().readTree(rest("GET", "rest/proxyInstance/" + proxy + "/metadata", null));
        assertEquals(List.of("heading", "requirement"), metadata.get("types").findValuesAsText("id"));
        JsonNode fields = metadata.get("fieldDefinitions").get("requirement");
        JsonNode priority = field(fields, "Priority");
        assertEquals(List.of("Low", "Medium", "High"), priority.get("availableOptions").findValuesAsText("id"));
        assertTrue(priority.get("readOnly").asBoolean());
        assertTrue(field(fields, "Variants").get("multiValued").asBoolean());
        assertFalse(field(fields, "Object Heading").get("readOnly").asBoolean());
        assertEquals("rich-text", field(fields, "Object Text").get("type").asText());
        assertTrue(metadata.get("compatibleFieldsFrom").get("rich-text").toString().contains("{\"typeName\":\"string\",\"multi\":false}"));

        rest("GET", "doors/connections/doors-metadata/close", null);
        client.join(5000);
        assertFalse(client.isAlive());
    }

    /** @return the work items of a document by title, or else by the start of their description text */
    static Map<String, JsonNode> workItems(String project, String document) throws Exception {
        Map<String, JsonNode> items = new HashMap<>();
        for (JsonNode item : new ObjectMapper().readTree(new File(folder, "data/tracker/" + project + ".json")).get("workItems")) {
            if (item.get("document").asText().equals("_default/" + document)) {
                // Items with no title are keyed by the first 9 characters of their description
                // with tags stripped, so "<p>The pedal travel..." becomes "The pedal".
                items.put(item.has("title") ? item.get("title").asText() : item.get("description").asText().replaceAll("<[^>]*>", "").substring(0, 9), item);
            }
        }
        return items;
    }

    /** Runs the sync pair of project p1 through REST and waits for its job. */
    static IJob execute(String pair) throws Exception {
        String previous = rest("GET", "rest/projects/p1/sync_pairs/" + pair + "/lastJobId", null);
        rest("POST", "rest/projects/p1/sync_pairs/" + pair + "/execute", null);
        String jobId = previous;
        // lastJobId is polled every 100 ms, at most 100 times, until it is non-empty and differs
        // from its value before execute, so a second run never waits on the first run's job.
        for (int i = 0; i < 100 && (jobId == null || jobId.isEmpty() || jobId.equals(previous)); i++) {
            Thread.sleep(100);
            jobId = rest("GET", "rest/projects/p1/sync_pairs/" + pair + "/lastJobId", null);
        }
        return host.getJobService().awaitJob(jobId, 60);
    }

    @Test
    void syncPairModuleToDocument() throws Exception {
        Thread client = connect("doors-sync");
        String values = "[{\"left\": \"low\", \"right\": \"Low\"}, {\"left\": \"medium\", \"right\": \"Medium\"}, {\"left\": \"high\", \"right\": \"High\"}]";
        rest("POST", "rest/projects/p1/sync_pairs", "{\"id\": \"brakes\", \"newItemDirection\": \"RIGHT_TO_LEFT\", "
                + "\"left\": {\"proxyType\": \"CydeviaProxyConfiguration\", \"space\": \"_default\", \"document\": \"Brakes\", \"useCurrentUser\": true}, "
                + "\"right\": {\"proxyType\": \"DoorsProxyConfiguration\", \"moduleId\": \"00000021\", "
                + "\"connection\": {\"connectionType\": \"DoorsConnectionConfiguration\", \"id\": \"doors-sync\"}}, "
                + "\"mapping\": {\"hierarchyDirection\": \"RIGHT_TO_LEFT\", \"defaultMappingGroup\": {\"fieldMappings\": ["
                + "{\"left\": \"type\", \"right\": \"type\", \"direction\": \"RIGHT_TO_LEFT\", "
                + "\"valueMappings\": [{\"left\": \"heading\", \"right\": \"heading\"}, {\"left\": \"requirement\", \"right\": \"requirement\"}]}, "
                + "{\"left\": \"title\", \"right\": \"Object Heading\", \"direction\": \"BIDIRECTIONAL\"}, "
                + "{\"left\": \"description\", \"right\": \"Object Text\", \"direction\": \"RIGHT_TO_LEFT\"}, "
                + "{\"left\": \"priority\", \"right\": \"Priority\", \"direction\": \"RIGHT_TO_LEFT\", \"valueMappings\": " + values + "}, "
                + "{\"left\": \"variants\", \"right\": \"Variants\", \"direction\": \"RIGHT_TO_LEFT\", \"valueMappings\": "
                + values.replace("low", "basic").replace("Low", "Basic").replace("medium", "comfort").replace("Medium", "Comfort").replace("high", "sport").replace("High", "Sport") + "}, "
                + "{\"left\": \"attachments\", \"right\": \"attachments\", \"direction\": \"RIGHT_TO_LEFT\"}, "
                + "{\"left\": \"linkedWorkItems\", \"right\": \"relations\", \"direction\": \"RIGHT_TO_LEFT\"}]}}}");

        assertEquals(JobState.STATE_FINISHED, execute("brakes").getState());
        Map<String, JsonNode> items = workItems("p1", "Brakes");
        assertEquals(Set.of("Braking", "Parking brake", "The brake", "The pedal"), items.keySet());
        assertEquals("heading", items.get("Parking brake").get("type").asText());
        JsonNode stop = items.get("The brake");
        JsonNode sketch = items.get("The pedal");
        assertEquals("requirement", stop.get("type").asText());
        assertEquals("high", stop.get("priority").asText());
        assertEquals("medium", sketch.get("priority").asText()); // the default of the module
        assertEquals("[\"basic\",\"sport\"]", stop.get("variants").toString());
        assertEquals("[{\"role\":\"relates_to\",\"item\":\"p1/" + sketch.get("id").asText() + "\"}]", stop.get("linkedWorkItems").toString());
        JsonNode picture = sketch.get("attachments").get(0);
        assertEquals("Object Text_1.wmf", picture.get("fileName").asText());
        assertEquals("Object Text.rtf", sketch.at("/attachments/1/fileName").asText());
        assertEquals("<p>The pedal travel is shown in the <b>sketch</b>:</p><p><img src=\"workitemimg:" + picture.get("id").asText()
                + "\" width=\"100\" height=\"100\"/></p>", sketch.get("description").asText());
        byte[] metafile = Base64.getDecoder().decode(picture.get("data").asText());
        assertEquals(9, metafile[2], "the picture is the metafile of the RTF, whose header has 9 words");
        JsonNode braking = items.get("Braking");
        assertEquals(List.of("p1/" + braking.get("id").asText(), "p1/" + stop.get("id").asText(), "p1/" + sketch.get("id").asText()),
                new ObjectMapper().readTree(new File(folder, "data/tracker/p1.json")).at("/documents/0/structure/0").findValuesAsText("item"));

        // a heading changed in Cydevia goes back to DOORS
        ITransactionService transactions = host.getInjector().getInstance(ITransactionService.class);
        transactions.beginTx();
        IWorkItem heading = host.getInjector().getInstance(ITrackerService.class).findWorkItem("p1", braking.get("id").asText());
        heading.setTitle("Brakes & braking");
        heading.save();
        transactions.endTx(false);
        assertEquals(JobState.STATE_FINISHED, execute("brakes").getState());
        // The title set in the tracker reaches the client's copy of the database, where the
        // ampersand is saved escaped.
        assertTrue(Files.readString(new File(folder, "doors-sync.xml").toPath()).contains("<value name=\"Object Heading\">Brakes &amp; braking</value>"));

        rest("GET", "doors/connections/doors-sync/close", null);
        client.join(5000);
        assertFalse(client.isAlive());
    }

    @Test
    void importIntoNewDocument() throws Exception {
        IDoorsConnection connection = host.getInjector().getInstance(IDoorsService.class).createConnection();
        Thread client = startClient(connection.getId());
        connection.createCydeviaDocument("p2", "_default", "Imported", null);
        SpecificationConfiguration specification = new SpecificationConfiguration();
        CydeviaProxyConfiguration document = new CydeviaProxyConfiguration();
        document.setProject("p2");
        document.setSpace("_default");
        document.setDocument("Imported");
        specification.setCydeviaConfiguration(document);
        specification.setReqIfConfiguration(new ReqIfConfiguration("", "System Requirements", "00000021"));
        FieldMapping priority = new FieldMapping("Priority", "priority");
        priority.getValueMappings().addAll(List.of(new ValueMapping("low", "Low"), new ValueMapping("medium", "Medium"), new ValueMapping("high", "High")));
        specification.setMappingConfiguration(new MappingConfiguration(List.of(
                new MappingGroup("heading", "heading", MappingGroup.Direction.IMPORT, List.of(new FieldMapping("Object Heading", "title"))),
                new MappingGroup("requirement", "requirement", MappingGroup.Direction.IMPORT,
                        List.of(new FieldMapping("Object Text", "description"), priority)))));

        IJob job = host.getJobService().awaitJob(connection.startImport("p2", List.of(specification)), 60);
        assertEquals(JobState.STATE_FINISHED, job.getState());
        Map<String, JsonNode> items = workItems("p2", "Imported");
        assertEquals(Set.of("Imported", "Braking", "Parking brake", "The brake", "The pedal"), items.keySet());
        assertEquals("heading", items.get("Parking brake").get("type").asText());
        assertEquals("requirement", items.get("The brake").get("type").asText());
        assertEquals("high", items.get("The brake").get("priority").asText());
        // the import closes the connection, and the client ends
        client.join(5000);
        assertFalse(client.isAlive());
    }
}
