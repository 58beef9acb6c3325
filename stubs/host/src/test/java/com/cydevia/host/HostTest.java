package com.cydevia.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.jiraserver.JiraServer;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.synchronizer.proxy.doors.DoorsProxyConfiguration;
import com.cydevia.synchronizer.ui.UIContribution;
import com.cydevia.synchronizer.ui.UIContributionBean;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in started by the host program, used over HTTP as the UI uses it.
 */
class HostTest {

    static final String PAIR = "{\"id\": \"tasks\", \"newItemDirection\": \"LEFT_TO_RIGHT\", \"deleteDirection\": \"LEFT_TO_RIGHT\","
            + " \"left\": {\"proxyType\": \"CydeviaProxyConfiguration\", \"query\": \"type:task\", \"useCurrentUser\": true},"
            + " \"right\": {\"proxyType\": \"CydeviaProxyConfiguration\", \"query\": \"type:requirement\", %s},"
            + " \"mapping\": {\"defaultMappingGroup\": {\"leftType\": \"task\", \"rightType\": \"requirement\", \"fieldMappings\": ["
            + "  {\"left\": \"title\", \"right\": \"title\", \"direction\": \"LEFT_TO_RIGHT\"},"
            + "  {\"left\": \"type\", \"right\": \"type\", \"direction\": \"LEFT_TO_RIGHT\", \"valueMappings\": [{\"left\": \"task\", \"right\": \"requirement\"}]}]}}}";

    @TempDir
    File data;

    Host host;

    final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeEach
    void start() throws Exception {
        new File(data, "tracker").mkdirs();
        Files.writeString(new File(data, "tracker/P.json").toPath(), "{\"workItems\": ["
                + "{\"id\": \"P-1\", \"type\": \"task\", \"title\": \"Write docs\"}, {\"id\": \"P-2\", \"type\": \"task\", \"title\": \"Fix login\"}]}");
        host = Host.start(0, data);
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    /** @return the status code, a blank and the body */
    String call(String method, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/synchronizer/rest" + path));
        request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + " " + response.body();
    }

    IJob execute(String pair) throws Exception {
        assertEquals("204 ", call("POST", "/projects/P/sync_pairs/" + pair + "/execute", null));
        // the job records its id when it starts running
        String jobId = "";
        for (int i = 0; i < 100 && jobId.isEmpty(); i++, Thread.sleep(100)) {
            jobId = call("GET", "/projects/P/sync_pairs/" + pair + "/lastJobId", null).substring(4);
        }
        return host.getJobService().awaitJob(jobId, 60);
    }

    @Test
    void listsConnectorTypesAndGivesAProxysMetadata() throws Exception {
        String types = call("GET", "/proxy_contributions", null);
        assertTrue(types.startsWith("200 ") && types.contains("\"proxyType\":\"CydeviaProxyConfiguration\""), types);
        assertEquals("200 true", call("GET", "/projects/P/canModifyConfiguration", null));
        UIContribution doors = new UIContributionBean().getContributions().iterator().next();
        assertEquals("Doors", doors.getSource());
        assertEquals(new String(DoorsProxyConfiguration.class.getResourceAsStream("internal/ui.js").readAllBytes()), doors.getContent());

        String proxy = call("POST", "/proxyInstance/?projectId=P",
                "{\"proxyType\": \"CydeviaProxyConfiguration\", \"query\": \"type:task\", \"useCurrentUser\": true}").substring(4);
        assertTrue(call("GET", "/proxyInstance/" + proxy + "/metadata/types", null).contains("{\"id\":\"task\",\"name\":\"task\"}"));
        String metadata = call("GET", "/proxyInstance/" + proxy + "/metadata", null);
        assertTrue(metadata.startsWith("200 ") && metadata.contains("\"key\":\"title\""), metadata);
    }

    @Test
    void syncPairIsManagedExecutedAndKeptAcrossARestart() throws Exception {
        String pair = String.format(PAIR, "\"useCurrentUser\": true");
        assertEquals("204 ", call("POST", "/projects/P/sync_pairs", pair));
        assertEquals(409, Integer.parseInt(call("POST", "/projects/P/sync_pairs", pair).substring(0, 3)));
        String stored = call("GET", "/projects/P/sync_pairs/tasks", null).substring(4);
        assertEquals("204 ", call("PUT", "/projects/P/sync_pairs/tasks", stored), "what a GET returns is accepted back");
        assertEquals("200 []", call("GET", "/global/sync_pairs", null));

        IJob job = execute("tasks");
        assertTrue(job.getStatus().isOK(), job.getLog());
        assertTrue(job.getLog().contains("Total items created:\t2"), job.getLog());
        String tracker = Files.readString(new File(data, "tracker/P.json").toPath());
        assertTrue(tracker.replaceAll("\\s", "").contains("\"type\":\"requirement\",") && tracker.contains("\"title\" : \"Fix login\""), tracker);

        host.stop();
        host = Host.start(0, data);
        assertTrue(call("GET", "/projects/P/sync_pairs", null).contains("\"id\":\"tasks\""));
        assertEquals("204 ", call("DELETE", "/projects/P/sync_pairs/tasks", null));
        assertEquals(404, Integer.parseInt(call("GET", "/projects/P/sync_pairs/tasks", null).substring(0, 3)));
    }

    @Test
    void pairWithABidirectionalHierarchyAndNoPrimaryDirectionRuns() throws Exception {
        String pair = String.format(PAIR, "\"useCurrentUser\": true").replace("\"id\": \"tasks\"", "\"id\": \"outline\"")
                .replace("\"mapping\": {", "\"mapping\": {\"hierarchyDirection\": \"BIDIRECTIONAL\", ");
        assertEquals("204 ", call("POST", "/projects/P/sync_pairs", pair));
        IJob job = execute("outline");
        assertTrue(job.getStatus().isOK(), job.getLog());
    }

    @Test
    void connectionsAreCheckedAndManagedGloballyAndPerProject() throws Exception {
        JiraServer jira = startJira();
        String connection = "{\"connectionType\": \"JiraConnection\", \"id\": \"%s\", \"serverUrl\": \"%s\", \"user\": \"admin\", \"password\": \"%s\"}";
        assertEquals("204 ", call("POST", "/global/connections", String.format(connection, "jira", jira.getUrl(), "admin")));
        assertEquals("204 ", call("POST", "/projects/P/connections", String.format(connection, "own", jira.getUrl(), "admin")));
        assertEquals(409, Integer.parseInt(call("POST", "/global/connections", String.format(connection, "jira", jira.getUrl(), "admin")).substring(0, 3)));
        assertTrue(call("GET", "/global/connections", null).contains("\"id\":\"jira\""));
        // a connection as listed, read-only properties included, is accepted back with its password
        ObjectNode own = null;
        for (JsonNode listed : new ObjectMapper().readTree(call("GET", "/projects/P/connections", null).substring(4))) {
            own = "own".equals(listed.get("id").asText()) ? (ObjectNode) listed : own;
        }
        assertTrue(own.has("enabled"));
        assertEquals("204 ", call("PUT", "/projects/P/connections/own", own.put("password", "admin").toString()));

        assertEquals("400 " + Localization.getString("synchronizer.jira.invalidUserOrPassword"),
                call("PUT", "/global/connections/jira", String.format(connection, "jira", jira.getUrl(), "wrong")));
        jira.stop();
        assertEquals(400, Integer.parseInt(call("PUT", "/projects/P/connections/own", String.format(connection, "own", jira.getUrl(), "admin")).substring(0, 3)));
        assertEquals("204 ", call("DELETE", "/projects/P/connections/own", null));
        assertEquals(404, Integer.parseInt(call("DELETE", "/projects/P/connections/own", null).substring(0, 3)));
    }

    @Test
    void partnerThatCannotBeReachedFailsTheJob() throws Exception {
        JiraServer jira = startJira();
        assertEquals("204 ", call("POST", "/projects/P/connections", "{\"connectionType\": \"JiraConnection\", \"id\": \"jira\", \"serverUrl\": \""
                + jira.getUrl() + "\", \"user\": \"admin\", \"password\": \"admin\"}"));
        assertEquals("204 ", call("POST", "/projects/P/sync_pairs", "{\"id\": \"issues\", \"newItemDirection\": \"BIDIRECTIONAL\","
                + " \"left\": {\"proxyType\": \"CydeviaProxyConfiguration\", \"useCurrentUser\": true},"
                + " \"right\": {\"proxyType\": \"JiraProxyConfiguration\", \"project\": \"ABC\", \"connection\": {\"connectionType\": \"JiraConnection\", \"id\": \"jira\"}},"
                + " \"mapping\": {\"defaultMappingGroup\": {\"fieldMappings\": [{\"left\": \"title\", \"right\": \"summary\", \"direction\": \"BIDIRECTIONAL\"}]}}}"));
        jira.stop();

        IJob job = execute("issues");
        assertEquals(false, job.getStatus().isOK());
        assertTrue(job.getLog().contains("ERROR") && job.getLog().contains("Connection refused"), job.getLog());
    }

    static JiraServer startJira() throws Exception {
        try (InputStream seed = JiraServer.class.getResourceAsStream("seed.json")) {
            return JiraServer.start(0, seed);
        }
    }
}
