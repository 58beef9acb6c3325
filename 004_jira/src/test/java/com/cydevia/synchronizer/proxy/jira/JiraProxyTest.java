/*
 * Runs JiraProxyFactory against an embedded JIRA server seeded from a JSON resource, started once
 * before all tests and stopped after them. One test checks the messages checkConnection returns
 * for good and bad connections. The other checks the issue types and field definitions a proxy
 * reports for one project.
 */
package com.cydevia.synchronizer.proxy.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cydevia.jiraserver.JiraServer;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.internal.SynchronizationContext;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.Option;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JiraProxyTest {

    /**
     * Static, so the single server started in startServer serves every test method.
     */
    private static JiraServer server;

    private final JiraProxyFactory factory = new JiraProxyFactory(new SynchronizationContext());

    @BeforeAll
    static void startServer() throws Exception {
        // The seed stream closes when the try block ends, so start must have finished reading it
        // by the time it returns.
        try (InputStream seed = JiraServer.class.getResourceAsStream("seed.json")) {
            server = JiraServer.start(0, seed);
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void connectionCheck() {
        // A null result means the connection works. Failures come back as messages rather than
        // exceptions.
        assertNull(factory.checkConnection(new JiraConnection("c", server.getUrl(), "admin", "admin")));
        // A trailing slash on the URL still reaches the server, so the reported failure is the
        // credentials.
        assertEquals("Invalid user or password.", factory.checkConnection(new JiraConnection("c", server.getUrl() + "/", "admin", "wrong")));
        assertEquals("Missing parameters: Password", factory.checkConnection(new JiraConnection("c", server.getUrl(), "admin", "")));
        // A path without JIRA behind it is reported with the full URL as given.
        assertEquals("The server at " + server.getUrl() + "/jira is not a JIRA server.",
                factory.checkConnection(new JiraConnection("c", server.getUrl() + "/jira", "admin", "admin")));
    }

    @Test
    void mappingMetadata() {
        JiraConnection connection = new JiraConnection("c", server.getUrl(), "admin", "admin");
        // the project is found by its name too
        IProxy proxy = factory.createProxy(new JiraProxyConfiguration("Alpha", null, connection));
        assertEquals("[Bug, Task, Story, Sub-task]", proxy.getDefinedTypes().stream().map(Option::getName).collect(Collectors.toList()).toString());
        Map<String, String> types = new TreeMap<>();
        for (FieldDefinition field : proxy.getDefinedFields("Bug")) {
            types.put(field.getKey(), field.getType() + (field.isMultiValued() ? "[]" : ""));
        }
        // Only these keys are compared, so other fields in the seed can change without breaking
        // the assertion.
        types.keySet().retainAll(java.util.List.of("type", "status", "description", "duedate", "comments", "relations", "attachments",
                "timetracking.timeSpent", "customfield_10101", "customfield_10102_root", "customfield_10102_child", "assignee", "labels"));
        // The TreeMap sorts keys, so the string is stable. [] marks multi-valued fields, and
        // customfield_10102 appears as separate _root and _child keys.
        assertEquals("{assignee=user, attachments=attachment[], comments=jira:comment[], customfield_10101=option[], customfield_10102_child=option, "
                + "customfield_10102_root=option, description=jira:rich-text, duedate=date, labels=string[], relations=relation[], status=option, "
                + "timetracking.timeSpent=jira:duration, type=option}", types.toString());
        assertEquals("Unknown JIRA project: Beta",
                assertThrows(SynchronizationException.class, () -> factory.createProxy(new JiraProxyConfiguration("Beta", null, connection))).getMessage());
    }
}
