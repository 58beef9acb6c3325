/*
 * Stand-in for a JIRA server: the REST API calls the synchronizer's JIRA connector makes
 * (rest/api/latest or rest/api/2) and the attachment downloads under secure/attachment, with Basic
 * authentication, on 127.0.0.1. Its content is seeded from a JSON file and kept in memory.
 *
 * Usage: JiraServer <port> <seed file>
 */
package com.cydevia.jiraserver;

import com.cydevia.jiraserver.JiraStore.Attachment;
import com.cydevia.jiraserver.JiraStore.Issue;
import com.cydevia.jiraserver.JiraStore.JiraError;
import com.cydevia.jiraserver.JiraStore.Project;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a JIRA-like REST API on the loopback address from a JiraStore built once from a seed JSON
 * map. Each request is checked by Basic authentication against the store's passwords. Attachment
 * downloads are answered with the raw bytes, and every other path has its rest/api/latest or
 * rest/api/2 prefix stripped and is dispatched by route while holding the store's lock. An Integer
 * result from route becomes a status with no body. Any other result becomes a JSON body with 201
 * for POSTs other than attachment uploads and 200 otherwise, and a JiraError or other exception
 * becomes an errorMessages body.
 */
public final class JiraServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;

    private final JiraStore store;

    private JiraServer(HttpServer server, JiraStore store) {
        this.server = server;
        this.store = store;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: JiraServer <port> <seed file>");
            System.exit(2);
        }
        try (InputStream seed = new FileInputStream(args[1])) {
            JiraServer server = start(Integer.parseInt(args[0]), seed);
            System.out.println("JIRA stand-in serving " + server.getUrl());
        }
    }

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free port.
     */
    @SuppressWarnings("unchecked")
    public static JiraServer start(int port, InputStream seed) throws IOException {
        JiraStore store = new JiraStore(JSON.readValue(seed, Map.class));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        JiraServer server = new JiraServer(http, store);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static String mimeType(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type == null ? "application/octet-stream" : type;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body;
        try {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            String path = exchange.getRequestURI().getPath();
            if (user == null) {
                throw new JiraError(401, "You are not authenticated. Authentication required to perform this operation.");
            }
            if (path.startsWith("/secure/attachment/")) {
                Attachment attachment = attachment(path.split("/")[3]);
                exchange.getResponseHeaders().set("Content-Type", mimeType(attachment.fileName));
                send(exchange, 200, attachment.content);
                return;
            }
            Object result;
            synchronized (store) {
                result = route(exchange, path.replaceFirst("^/rest/api/(latest|2)/", ""), user, base);
            }
            status = result instanceof Integer ? (Integer) result : exchange.getRequestMethod().equals("POST") && !path.endsWith("/attachments") ? 201 : 200;
            body = result instanceof Integer ? new byte[0] : JSON.writeValueAsBytes(result);
        } catch (JiraError e) {
            status = e.status;
            body = JSON.writeValueAsBytes(JiraStore.item("errorMessages", e.getMessage() == null ? List.of() : List.of(e.getMessage()), "errors", e.errors));
        } catch (RuntimeException | IOException e) {
            status = e instanceof IOException ? 400 : 500;
            body = JSON.writeValueAsBytes(JiraStore.item("errorMessages", List.of(String.valueOf(e)), "errors", Map.of()));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * In this stub only a Basic Authorization header is accepted, unlike JIRA, which also accepts
     * session cookies.
     */
    private String authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] login = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return login.length == 2 && login[1].equals(store.passwords.get(login[0])) ? login[0] : null;
    }

    private Attachment attachment(String id) {
        for (Issue issue : store.issues.values()) {
            for (Attachment attachment : issue.attachments) {
                if (attachment.id.equals(id)) {
                    return attachment;
                }
            }
        }
        throw new JiraError(404, "The attachment with id '" + id + "' does not exist");
    }

    /**
     * @return the JSON answer, or the status of an answer without body
     */
    @SuppressWarnings("unchecked")
    private Object route(HttpExchange exchange, String path, String user, String base) throws IOException {
        String method = exchange.getRequestMethod();
        String[] parts = path.split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String call = method + " " + parts[0] + (parts.length > 2 ? "/*/" + parts[2] : parts.length > 1 ? "/" + (parts[1].equals("createmeta") ? "createmeta" : "*") : "");
        switch (call) {
            // In this stub BROWSE is always granted and no other permission is reported, whatever
            // the user or the permissions asked for, unlike JIRA, which evaluates them per user.
            case "GET mypermissions":
                return Map.of("permissions", Map.of("BROWSE", JiraStore.item("id", "10", "key", "BROWSE", "havePermission", true)));
            case "GET project":
                List<Object> projects = new ArrayList<>();
                store.projects.values().forEach(p -> projects.add(JiraStore.item("self", base + "rest/api/2/project/" + p.id, "id", p.id, "key", p.key, "name", p.name)));
                return projects;
            case "GET field":
                List<Object> fields = new ArrayList<>();
                store.fields.values().forEach(f -> fields.add(JiraStore.item("id", f.id, "key", f.id, "name", f.name, "custom", f.custom, "schema", f.schema)));
                return fields;
            case "GET issuetype":
                return store.issueTypes;
            case "GET search":
                return search(query, base);
            case "GET issue/createmeta":
                List<Object> metas = new ArrayList<>();
                for (String key : query.getOrDefault("projectKeys", "").split(",")) {
                    Project project = store.projects.get(key);
                    if (project != null) {
                        List<Object> types = new ArrayList<>();
                        for (Map<String, Object> issueType : store.issueTypes) {
                            Map<String, Object> meta = new LinkedHashMap<>(issueType);
                            // In this stub fields are always added to each issue type, unlike
                            // JIRA, which adds them only when expand=projects.issuetypes.fields is
                            // requested.
                            meta.put("fields", store.screen(project, true));
                            types.add(meta);
                        }
                        metas.add(JiraStore.item("id", project.id, "key", project.key, "name", project.name, "issuetypes", types));
                    }
                }
                return JiraStore.item("expand", "projects", "projects", metas);
            case "POST issue":
                return store.ref(store.create(body(exchange), user), base);
            case "GET issue/*":
                return store.json(store.issue(parts[1]), query.get("fields"), query.getOrDefault("expand", "").contains("renderedFields"), base);
            case "PUT issue/*":
                Issue edited = store.issue(parts[1]);
                Map<String, Object> edit = body(exchange);
                store.apply(edited, (Map<String, Object>) edit.get("fields"), (Map<String, Object>) edit.get("update"), f -> store.operations(f, false));
                return 204;
            case "DELETE issue/*":
                store.delete(store.issue(parts[1]));
                return 204;
            case "GET issue/*/editmeta":
                Issue issue = store.issue(parts[1]);
                return Map.of("fields", store.screen(issue.project, false));
            case "POST issue/*/comment":
                return store.comment(store.issue(parts[1]), (String) body(exchange).get("body"), user);
            case "POST issue/*/worklog":
                Issue worked = store.issue(parts[1]);
                Map<String, Object> worklog = body(exchange);
                long minutes = worklog.get("timeSpentSeconds") != null ? ((Number) worklog.get("timeSpentSeconds")).longValue() / 60
                        : JiraStore.Durations.parse(String.valueOf(worklog.get("timeSpent")));
                if (minutes <= 0) {
                    throw new JiraError(400, null, new LinkedHashMap<>(Map.of("timeLogged", "You must indicate the time spent working.")));
                }
                // In this stub any adjustEstimate other than leave is passed as true, and
                // newEstimate and reduceBy are ignored, unlike JIRA, which reads them for its new
                // and manual modes.
                store.logWork(worked, minutes, !"leave".equals(query.get("adjustEstimate")));
                return JiraStore.item("author", store.user(user, base), "timeSpent", JiraStore.Durations.format(minutes), "timeSpentSeconds", minutes * 60);
            case "GET issue/*/transitions":
                List<Object> transitions = new ArrayList<>();
                Issue current = store.issue(parts[1]);
                for (Map<String, Object> transition : store.transitionsOf(current)) {
                    Map<String, Object> screen = new LinkedHashMap<>();
                    // In this stub each transition always lists its screen fields, unlike JIRA,
                    // which lists them only when expand=transitions.fields is requested.
                    for (String id : (List<String>) transition.getOrDefault("fields", List.of())) {
                        screen.put(id, store.fieldMeta(store.fields.get(id), current.project, List.of("set")));
                    }
                    transitions.add(JiraStore.item("id", transition.get("id"), "name", transition.get("name"), "to",
                            store.statuses.stream().filter(s -> s.get("name").equals(transition.get("to"))).findFirst().orElse(null), "fields", screen));
                }
                return JiraStore.item("expand", "transitions", "transitions", transitions);
            case "POST issue/*/transitions":
                transition(store.issue(parts[1]), body(exchange));
                return 204;
            case "POST issue/*/attachments":
                if (!"nocheck".equals(exchange.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
                    throw new JiraError(403, "XSRF check failed");
                }
                Issue attachedTo = store.issue(parts[1]);
                List<Object> attached = new ArrayList<>();
                for (Map.Entry<String, byte[]> file : multipart(exchange).entrySet()) {
                    attached.add(store.attachment(store.attach(attachedTo, file.getKey(), file.getValue(), user), base));
                }
                return attached;
            case "DELETE attachment/*":
                Attachment removed = attachment(parts[1]);
                store.issues.values().forEach(i -> i.attachments.remove(removed));
                return 204;
            case "POST issueLink":
                Map<String, Object> link = body(exchange);
                Issue from = store.issue(String.valueOf(((Map<String, Object>) link.get("inwardIssue")).get("key")));
                Issue to = store.issue(String.valueOf(((Map<String, Object>) link.get("outwardIssue")).get("key")));
                store.link(String.valueOf(((Map<String, Object>) link.get("type")).get("name")), from, to);
                return 201;
            case "DELETE issueLink/*":
                if (!store.links.removeIf(l -> l.id.equals(parts[1]))) {
                    throw new JiraError(404, "No issue link with id '" + parts[1] + "' exists.");
                }
                return 204;
            default:
                throw new JiraError(404, "Not found: " + method + " " + path);
        }
    }

    private Map<String, Object> search(Map<String, String> query, String base) {
        Predicate<Issue> jql = Jql.parse(query.getOrDefault("jql", ""), store);
        int startAt = Integer.parseInt(query.getOrDefault("startAt", "0"));
        int maxResults = Math.min(1000, Integer.parseInt(query.getOrDefault("maxResults", "50")));
        List<Issue> found = store.issues.values().stream().filter(jql).toList();
        List<Object> page = new ArrayList<>();
        for (Issue issue : found.subList(Math.min(startAt, found.size()), Math.min(startAt + maxResults, found.size()))) {
            page.add(query.containsKey("fields") && !query.get("fields").equals("key") ? store.json(issue, query.get("fields"), false, base) : store.ref(issue, base));
        }
        return JiraStore.item("startAt", startAt, "maxResults", maxResults, "total", found.size(), "issues", page);
    }

    @SuppressWarnings("unchecked")
    private void transition(Issue issue, Map<String, Object> body) {
        String id = String.valueOf(((Map<String, Object>) body.get("transition")).get("id"));
        Map<String, Object> transition = store.transitionsOf(issue).stream().filter(t -> t.get("id").equals(id)).findFirst()
                .orElseThrow(() -> new JiraError(400, "Transition id '" + id + "' is not valid for this issue."));
        List<String> screen = (List<String>) transition.getOrDefault("fields", List.of());
        store.apply(issue, (Map<String, Object>) body.get("fields"), (Map<String, Object>) body.get("update"), f -> screen.contains(f.id) ? List.of("set") : null);
        issue.values.put("status", transition.get("to"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JSON.readValue(in, Map.class);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                result.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    /**
     * @return the files of a multipart/form-data body by file name
     */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int index = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (index < 0) {
            throw new JiraError(400, "The request is not multipart/form-data.");
        }
        byte[] boundary = ("--" + contentType.substring(index + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                files.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return files;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
