package com.cydevia.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.jiraserver.JiraServer;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.ItemKey;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyFactory;
import com.cydevia.synchronizer.proxy.cydevia.model.Comment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A sync pair of the tracker's project demo and the stand-in JIRA server's project ABC, created and
 * executed through the host's REST resources.
 */
class JiraSyncTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final HttpClient HTTP = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    private static final String TRACKER = ("{'workItems': ["
            + " {'id': 'demo-1', 'type': 'task', 'title': 'Login', 'status': 'open', 'priority': 'high', 'severity': 'mustHave',"
            + "  'description': '<p>Make <b>login</b> work</p><p><img src=\\u0022workitemimg:a1\\u0022/></p>', 'timeSpent': '1h',"
            + "  'dueDate': '2024-05-01', 'comments': [{'title': 'Note', 'text': 'First', 'author': 'anna', 'created': '2024-05-01T10:00:00Z'}],"
            + "  'attachments': [{'id': 'a1', 'fileName': 'spec.png', 'data': 'c3BlYw=='}], 'linkedWorkItems': [{'role': 'depends_on', 'item': 'demo-2'}]},"
            + " {'id': 'demo-2', 'type': 'defect', 'title': 'Crash', 'status': 'open', 'priority': 'low'}]}").replace('\'', '"');

    private static final String MAPPING = String.join(",", map("title", "summary"), map("type", "type", "task", "Task", "defect", "Bug"),
            map("description", "description"), map("priority", "priority", "high", "High", "low", "Low"),
            map("severity", "customfield_10100", "mustHave", "Critical", "niceToHave", "Minor"),
            map("status", "status", "open", "Open", "inProgress", "In Progress", "done", "Done"), map("comments", "comments"),
            map("attachments", "attachments"), map("linkedWorkItems", "relations", "depends_on", "Blocks", "relates_to", "Relates"),
            map("timeSpent", "timetracking.timeSpent"), map("dueDate", "duedate"));

    @TempDir
    static File folder;

    static Host host;

    static JiraServer jira;

    static String lastJob = "";

    @BeforeAll
    static void start() throws Exception {
        new File(folder, "tracker").mkdirs();
        Files.writeString(new File(folder, "tracker/demo.json").toPath(), TRACKER);
        try (InputStream seed = JiraServer.class.getResourceAsStream("seed.json")) {
            jira = JiraServer.start(0, seed);
        }
        jira("POST", "issue", "{'fields': {'project': {'key': 'ABC'}, 'issuetype': {'name': 'Bug'}, 'summary': 'From JIRA',"
                + " 'description': 'A *bold* word', 'priority': {'name': 'High'}}}");
        host = Host.start(0, folder);
        rest("POST", "projects/demo/connections", "{'connectionType': 'JiraConnection', 'id': 'jira', 'serverUrl': '" + jira.getUrl()
                + "', 'user': 'admin', 'password': 'admin'}");
        rest("POST", "projects/demo/sync_pairs", "{'id': 'jira', 'newItemDirection': 'BIDIRECTIONAL', 'deleteDirection': 'BIDIRECTIONAL',"
                + " 'left': {'proxyType': 'CydeviaProxyConfiguration', 'useCurrentUser': true},"
                + " 'right': {'proxyType': 'JiraProxyConfiguration', 'project': 'ABC', 'connection': {'connectionType': 'JiraConnection', 'id': 'jira'}},"
                + " 'mapping': {'defaultMappingGroup': {'fieldMappings': [" + MAPPING + "]}}}");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
        jira.stop();
    }

    static String call(HttpRequest.Builder request, String method, String json) throws Exception {
        request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json.replace('\'', '"')));
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(response.statusCode() < 300, method + " " + request.build().uri() + ": " + response.statusCode() + " " + response.body());
        return response.body();
    }

    static String rest(String method, String path, String json) throws Exception {
        return call(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/synchronizer/rest/" + path)).header("Content-Type", "application/json"), method, json);
    }

    /** A call of a JIRA user. */
    static String jira(String method, String path, String json) throws Exception {
        return call(HttpRequest.newBuilder(URI.create(jira.getUrl() + "/rest/api/2/" + path)).header("Authorization", "Basic YWRtaW46YWRtaW4=")
                .header("Content-Type", "application/json"), method, json);
    }

    /** @return the JIRA issue the query finds, with its fields and rendered fields */
    static JsonNode issue(String jql) throws Exception {
        JsonNode found = JSON.readTree(jira("GET", "search?jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8), null)).get("issues");
        assertEquals(1, found.size(), jql);
        return JSON.readTree(jira("GET", "issue/" + found.get(0).get("key").asText() + "?expand=renderedFields", null));
    }

    /** @return the work item as the tracker file has it */
    static JsonNode workItem(String title) throws Exception {
        for (JsonNode item : JSON.readTree(new File(folder, "tracker/demo.json")).get("workItems")) {
            if (item.path("title").asText().equals(title)) {
                return item;
            }
        }
        throw new AssertionError("No work item " + title);
    }

    /** Executes the pair and returns its job's log. */
    static String execute() throws Exception {
        rest("POST", "projects/demo/sync_pairs/jira/execute", null);
        String job = lastJob;
        for (int i = 0; i < 100 && job.equals(lastJob); i++) {
            Thread.sleep(100);
            job = rest("GET", "projects/demo/sync_pairs/jira/lastJobId", null);
        }
        lastJob = job;
        IJob finished = host.getJobService().awaitJob(job, 60);
        assertFalse(finished.getLog().contains("Failed"), finished.getLog());
        return finished.getLog();
    }

    /** @return the Cydevia connector, to change work items as a tracker user would */
    static IProxy cydevia() {
        CydeviaProxyConfiguration configuration = new CydeviaProxyConfiguration();
        configuration.setProject("demo");
        configuration.setUseCurrentUser(true);
        return host.getInjector().getInstance(CydeviaProxyFactory.class).createProxy(configuration);
    }

    /** @return a bidirectional field mapping, with the value mappings given as left, right, ... */
    static String map(String left, String right, String... values) {
        List<String> valueMappings = new ArrayList<>();
        for (int i = 0; i < values.length; i += 2) {
            valueMappings.add("{'left': '" + values[i] + "', 'right': '" + values[i + 1] + "'}");
        }
        return "{'left': '" + left + "', 'right': '" + right + "', 'direction': 'BIDIRECTIONAL', 'valueMappings': [" + String.join(", ", valueMappings) + "]}";
    }

    static TransferItem item(String id, Object... keysAndValues) {
        TransferItem item = new TransferItem(new ItemKey(id, false));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            item.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return item;
    }

    static List<String> texts(JsonNode nodes, String field) {
        List<String> texts = new ArrayList<>();
        nodes.forEach(node -> texts.add(node.path(field).asText()));
        return texts;
    }

    @Test
    void syncPairKeepsWorkItemsAndIssuesInStep() throws Exception {
        execute();
        JsonNode login = issue("summary ~ Login");
        JsonNode fields = login.get("fields");
        String loginKey = login.get("key").asText();
        assertEquals("Task High Critical Open 2024-05-01 1h", fields.at("/issuetype/name").asText() + " " + fields.at("/priority/name").asText() + " "
                + fields.at("/customfield_10100/value").asText() + " " + fields.at("/status/name").asText() + " " + fields.get("duedate").asText() + " "
                + fields.at("/timetracking/timeSpent").asText());
        assertEquals("Make *login* work\n\n !spec.png!", fields.get("description").asText());
        String attachmentId = fields.at("/attachment/0/id").asText();
        assertTrue(login.at("/renderedFields/description").asText().contains("<img src=\"" + jira.getUrl() + "/secure/attachment/" + attachmentId + "/"),
                login.at("/renderedFields/description").asText());
        assertEquals("[spec.png]", texts(fields.get("attachment"), "filename").toString());
        assertTrue(fields.at("/comment/comments/0/body").asText().endsWith("First"));
        String crashKey = issue("summary ~ Crash").get("key").asText();
        assertEquals("Blocks " + crashKey, fields.at("/issuelinks/0/type/name").asText() + " " + fields.at("/issuelinks/0/outwardIssue/key").asText());
        JsonNode fromJira = workItem("From JIRA");
        assertEquals("defect high open <p>A <b>bold</b> word</p>", fromJira.get("type").asText() + " " + fromJira.get("priority").asText() + " "
                + fromJira.get("status").asText() + " " + fromJira.get("description").asText().trim());

        // both sides change
        jira("PUT", "issue/" + loginKey, "{'update': {'summary': [{'set': 'Login page'}], 'priority': [{'set': {'name': 'Low'}}]}}");
        jira("POST", "issue/" + loginKey + "/transitions", "{'transition': {'id': '11'}}");
        jira("POST", "issue/" + loginKey + "/comment", "{'body': 'Done soon'}");
        jira("POST", "issue/" + loginKey + "/worklog", "{'timeSpent': '30m'}");
        jira("POST", "issueLink", "{'type': {'name': 'Relates'}, 'inwardIssue': {'key': 'ABC-1'}, 'outwardIssue': {'key': '" + loginKey + "'}}");
        call(HttpRequest.newBuilder(URI.create(jira.getUrl() + "/rest/api/2/issue/ABC-1/attachments")).header("Authorization", "Basic YWRtaW46YWRtaW4=")
                .header("X-Atlassian-Token", "nocheck").header("Content-Type", "multipart/form-data; boundary=b"), "POST",
                "--b\r\nContent-Disposition: form-data; name='file'; filename='log.txt'\r\n\r\nlog\r\n--b--\r\n");
        cydevia().update(List.of(item("demo/demo-2", "status", "done", "severity", "niceToHave", "description", "<p>Fails <i>always</i></p>"),
                item("demo/demo-1", "linkedWorkItems", new CollectionUpdate<>(null, List.of(new Relation("depends_on", "demo/demo-2")))),
                item("demo/" + fromJira.get("id").asText(), "comments", new CollectionUpdate<>(List.of(new Comment("bob", "Why", "Seen twice", new Date())), null))))
                .forEach(result -> assertFalse(result.hasError(), result.getError()));
        execute();
        JsonNode loginItem = workItem("Login page");
        assertEquals("low inProgress 1 1/2h", loginItem.get("priority").asText() + " " + loginItem.get("status").asText() + " " + loginItem.get("timeSpent").asText());
        assertEquals("[First, Done soon]", texts(loginItem.get("comments"), "text").toString());
        fromJira = workItem("From JIRA");
        assertEquals("relates_to demo/demo-1 [log.txt]", fromJira.at("/linkedWorkItems/0/role").asText() + " " + fromJira.at("/linkedWorkItems/0/item").asText()
                + " " + texts(fromJira.get("attachments"), "fileName"));
        JsonNode crash = issue("summary ~ Crash").get("fields");
        assertEquals("Done Minor Fails _always_", crash.at("/status/name").asText() + " " + crash.at("/customfield_10100/value").asText() + " "
                + crash.get("description").asText());
        assertTrue(issue("key = ABC-1").at("/fields/comment/comments/0/body").asText().contains("Seen twice"));
        JsonNode links = issue("key = " + loginKey).at("/fields/issuelinks");
        assertEquals("1 ABC-1", links.size() + " " + links.at("/0/inwardIssue/key").asText());

        // deletion goes both ways, as the pair says
        jira("DELETE", "issue/" + crashKey, null);
        assertTrue(cydevia().delete(List.of("demo/" + fromJira.get("id").asText())).stream().noneMatch(r -> r.hasError()));
        execute();
        assertEquals("[Login page]", texts(JSON.readTree(new File(folder, "tracker/demo.json")).get("workItems"), "title").toString());
        assertEquals(1, JSON.readTree(jira("GET", "search?jql=project%3DABC", null)).get("total").asInt());

        // a second run changes nothing
        String tracker = Files.readString(new File(folder, "tracker/demo.json").toPath());
        String issue = jira("GET", "issue/" + loginKey, null);
        execute();
        assertEquals(tracker, Files.readString(new File(folder, "tracker/demo.json").toPath()));
        assertEquals(issue, jira("GET", "issue/" + loginKey, null));
    }
}
