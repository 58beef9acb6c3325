/*
 * Stand-in for the HP ALM server: its REST API under /qcbin (login and site session, domains and
 * projects, field metadata and subtypes, entity queries and writes, locks, check-out/check-in,
 * attachments, defect links, test folders) and its database (see Database), seeded from a file.
 *
 * Usage: HpAlmServer <http port> <database port> <seed file>   (port 0 = a free port)
 */
package com.cydevia.stubs.hpalm;

import com.cydevia.stubs.hpalm.Store.Fault;
import com.cydevia.stubs.hpalm.Store.Item;
import com.cydevia.stubs.hpalm.Store.Project;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public final class HpAlmServer {

    private static final String XML = "application/xml";

    private final HttpServer http;
    private final Database database;
    private final Store store;
    /** LWSSO token to user, and QCSession token to LWSSO token. */
    private final Map<String, String> logins = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();

    private HpAlmServer(int httpPort, int databasePort, URL seed) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed.toString()).getDocumentElement();
        List<Element> db = Store.children(root, "database");
        database = db.isEmpty() ? null : new Database(databasePort, db.get(0).getAttribute("user"), db.get(0).getAttribute("password"));
        store = new Store(root, database);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: HpAlmServer <http port> <database port> <seed file>");
            System.exit(2);
        }
        HpAlmServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]).toURI().toURL());
        System.out.println("HP ALM stand-in serving " + server.getUrl() + (server.database == null ? "" : ", database " + server.getJdbcUrl()));
    }

    /** The seed may be a file or a class path resource; seed.xml beside this class is the sample. */
    public static HpAlmServer start(int httpPort, int databasePort, URL seed) throws Exception {
        return new HpAlmServer(httpPort, databasePort, seed);
    }

    /** The server URL a connection names. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/qcbin";
    }

    /** The JDBC URL of the database, null when the seed has none. */
    public String getJdbcUrl() {
        return database == null ? null : database.url();
    }

    /** An entity's fields, several values joined by ";"; null when there is no such entity. */
    public synchronized Map<String, String> entity(String domain, String project, String type, int id) {
        Item item = store.project(domain, project).items(type).get(id);
        Map<String, String> values = new LinkedHashMap<>();
        if (item != null) {
            item.values.forEach((k, v) -> values.put(k, String.join(";", v)));
        }
        return item == null ? null : values;
    }

    /** The attachments of an entity by name. */
    public synchronized Map<String, byte[]> attachments(String domain, String project, String type, int id) {
        return new LinkedHashMap<>(store.item(store.project(domain, project), type, String.valueOf(id)).attachments);
    }

    /** The defect links of a defect, each as "type-id" of its second endpoint. */
    public synchronized List<String> defectLinks(String domain, String project, int defect) {
        Project p = store.project(domain, project);
        List<String> links = new ArrayList<>();
        store.links(p, store.item(p, "defect", String.valueOf(defect))).forEach(l -> links.add(l.secondType + "-" + l.second));
        return links;
    }

    public void stop() throws Exception {
        http.stop(0);
        if (database != null) {
            database.stop();
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(decode(segment));
                }
            }
            if (exchange.getRequestURI().getRawPath().endsWith("/")) {
                path.add("");
            }
            if (path.size() < 2 || !path.get(0).equals("qcbin")) {
                throw new Fault(404, Store.GENERAL, "Not found: " + exchange.getRequestURI());
            }
            path = path.subList(1, path.size());
            Map<String, String> cookies = cookies(exchange);
            if (path.equals(Arrays.asList("authentication-point", "authenticate")) && method.equals("GET")) {
                authenticate(exchange);
            } else if (path.equals(Arrays.asList("authentication-point", "logout")) && method.equals("GET")) {
                String login = cookies.get("LWSSO_COOKIE_KEY");
                logins.remove(login);
                sessions.entrySet().removeIf(e -> e.getValue().equals(login) && releaseLocks(e.getKey()));
                send(exchange, 200, null, new byte[0]);
            } else if (path.equals(Arrays.asList("rest", "site-session")) && method.equals("POST")) {
                if (!logins.containsKey(cookies.get("LWSSO_COOKIE_KEY"))) {
                    throw new Fault(401, "qccore.session-has-expired", "Not authenticated");
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, cookies.get("LWSSO_COOKIE_KEY"));
                exchange.getResponseHeaders().add("Set-Cookie", "QCSession=" + session + "; Path=/");
                send(exchange, 201, null, new byte[0]);
            } else if (path.size() >= 4 && path.get(0).equals("rest") && path.get(1).equals("domains") && path.get(3).equals("projects")) {
                String session = cookies.get("QCSession");
                String login = session == null ? null : sessions.get(session);
                if (login == null || !login.equals(cookies.get("LWSSO_COOKIE_KEY")) || !logins.containsKey(login)) {
                    throw new Fault(401, "qccore.session-has-expired", "Not authenticated");
                }
                String answer = path.size() == 4 ? projects(path.get(2), method) : project(exchange, method, path, body, session, logins.get(login));
                if (answer != null) {
                    send(exchange, method.equals("POST") ? 201 : 200, XML, answer.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                throw new Fault(404, Store.GENERAL, "Not found: " + exchange.getRequestURI());
            }
        } catch (Fault fault) {
            sendError(exchange, fault.status, fault.id, fault.getMessage());
        } catch (RuntimeException e) {
            sendError(exchange, 500, Store.GENERAL, e.toString());
        }
    }

    private void authenticate(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] credentials = authorization == null || !authorization.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        if (credentials.length != 2 || !credentials[1].equals(store.users.get(credentials[0]))) {
            throw new Fault(401, "qccore.authentication-failed", "Authentication failed");
        }
        String login = UUID.randomUUID().toString();
        logins.put(login, credentials[0]);
        exchange.getResponseHeaders().add("Set-Cookie", "LWSSO_COOKIE_KEY=" + login + "; Path=/");
        send(exchange, 200, null, new byte[0]);
    }

    private String projects(String domain, String method) {
        allow(method, "GET");
        StringBuilder xml = new StringBuilder("<Projects>");
        store.domains.getOrDefault(domain, new HashMap<>()).keySet().forEach(p -> xml.append("<Project Name=\"").append(escape(p)).append("\"/>"));
        return xml.append("</Projects>").toString();
    }

    /** Answers a call below a project; null when the answer was sent already. */
    private String project(HttpExchange exchange, String method, List<String> path, byte[] body, String session, String user) throws IOException {
        Project project = store.project(path.get(2), path.get(4));
        List<String> rest = path.subList(5, path.size());
        if (rest.size() >= 3 && rest.get(0).equals("customization") && rest.get(1).equals("entities")) {
            allow(method, "GET");
            return customization(project, rest);
        }
        if (rest.isEmpty() || !rest.get(0).endsWith("s") || !Store.TYPES.contains(rest.get(0).substring(0, rest.get(0).length() - 1))) {
            throw new Fault(404, Store.GENERAL, "Unknown resource " + String.join("/", rest));
        }
        String type = rest.get(0).substring(0, rest.get(0).length() - 1);
        if (rest.size() == 1) {
            if (method.equals("POST")) {
                Element entity = parse(body, "Entity");
                checkType(entity, type);
                return entity(store.create(project, type, fields(entity)));
            }
            allow(method, "GET");
            return entities(store.query(project, type, query(exchange, "query")), query(exchange, "start-index"));
        }
        Item item = store.item(project, type, rest.get(1));
        String sub = String.join("/", rest.subList(2, rest.size()));
        if (rest.size() == 2) {
            if (method.equals("PUT")) {
                Element entity = parse(body, "Entity");
                checkType(entity, type);
                store.update(project, item, fields(entity), session);
            } else if (method.equals("DELETE")) {
                store.delete(project, item, session);
                return "<Entity Type=\"" + type + "\"><Fields/></Entity>";
            } else {
                allow(method, "GET");
            }
            return entity(item);
        } else if (sub.equals("lock")) {
            allow(method, "POST", "DELETE");
            store.lock(project, item, session, method.equals("POST"));
            return "<Lock/>";
        } else if (sub.equals("versions/check-out")) {
            allow(method, "POST");
            store.checkOut(project, item, session);
            return entity(item);
        } else if (sub.equals("versions/check-in")) {
            allow(method, "POST");
            parse(body, "CheckInParameters");
            store.checkIn(item, session);
            return entity(item);
        } else if (sub.equals("attachments")) {
            if (method.equals("POST")) {
                String slug = exchange.getRequestHeaders().getFirst("slug");
                store.addAttachment(project, item, slug == null ? null : new String(slug.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), body, session);
            } else {
                allow(method, "GET");
            }
            return attachments(item);
        } else if (rest.size() == 4 && rest.get(2).equals("attachments")) {
            if (method.equals("DELETE")) {
                store.removeAttachment(project, item, rest.get(3), session);
                return "<Entity Type=\"attachment\"><Fields/></Entity>";
            }
            allow(method, "GET");
            byte[] content = item.attachments.get(rest.get(3));
            if (content == null) {
                throw new Fault(404, Store.NOT_FOUND, "Attachment " + rest.get(3) + " not found");
            }
            send(exchange, 200, "application/octet-stream", content);
            return null;
        } else if (type.equals("defect") && rest.get(2).equals("defect-links") && rest.size() <= 4) {
            if (rest.size() == 4) {
                allow(method, "DELETE");
                store.removeLink(project, item, rest.get(3), session);
                return "<defect-link/>";
            }
            if (method.equals("POST")) {
                Element link = parse(body, "defect-link");
                return links(Arrays.asList(store.addLink(project, item, integer(link, "first-endpoint-id"), integer(link, "second-endpoint-id"),
                        text(link, "second-endpoint-type"), user, session))).replaceAll("^<defect-links>|</defect-links>$", "");
            }
            allow(method, "GET");
            return links(store.links(project, item));
        }
        throw new Fault(404, Store.GENERAL, "Unknown resource " + String.join("/", rest));
    }

    private String customization(Project project, List<String> rest) {
        Store.TypeMeta meta = store.meta(rest.get(2));
        StringBuilder xml = new StringBuilder();
        if (rest.size() == 3) {
            xml.append("<Entity Name=\"").append(rest.get(2)).append("\"><SupportsVC>").append(project.versioned.contains(rest.get(2)))
                    .append("</SupportsVC></Entity>");
        } else if (rest.size() == 4 && rest.get(3).equals("fields")) {
            xml.append("<Fields>");
            for (Store.FieldMeta f : meta.fields.values()) {
                xml.append("<Field Name=\"").append(escape(f.name)).append("\" Label=\"").append(escape(f.label)).append("\" PhysicalName=\"")
                        .append(escape(f.physicalName)).append("\"><Type>").append(escape(f.type)).append("</Type><Editable>").append(f.editable)
                        .append("</Editable><SupportsMultivalue>").append(f.multi).append("</SupportsMultivalue>")
                        .append(f.listId == null ? "" : "<List-Id>" + escape(f.listId) + "</List-Id>").append("</Field>");
            }
            xml.append("</Fields>");
        } else if (rest.size() == 4 && rest.get(3).equals("types")) {
            xml.append("<types>");
            meta.subtypes.forEach(s -> xml.append("<type id=\"").append(escape(s[0])).append("\" name=\"").append(escape(s[1])).append("\"/>"));
            xml.append("</types>");
        } else {
            throw new Fault(404, Store.GENERAL, "Unknown resource " + String.join("/", rest));
        }
        return xml.toString();
    }

    private String entities(List<Item> items, String startIndex) {
        int start = startIndex == null ? 1 : Integer.parseInt(startIndex);
        if (start < 1) {
            throw new Fault(400, Store.GENERAL, "start-index must be 1 or more");
        }
        StringBuilder xml = new StringBuilder("<Entities TotalResults=\"" + items.size() + "\">");
        // The page length here is always store.pageSize and no page-size query parameter is read,
        // unlike HP ALM, which lets a query set its page size with page-size. For example, with a
        // page size of 100, 250 matches and start-index 201, subList(200, 250) returns matches 201
        // to 250, while TotalResults still says 250.
        for (Item item : items.subList(Math.min(start - 1, items.size()), Math.min(start - 1 + store.pageSize, items.size()))) {
            xml.append(entity(item));
        }
        return xml.append("</Entities>").toString();
    }

    /** Every field of the type's metadata, then any other stored field. */
    private String entity(Item item) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        Store.TypeMeta meta = store.types.get(item.type);
        if (meta != null) {
            meta.fields.keySet().forEach(f -> values.put(f, new ArrayList<>()));
        }
        values.putAll(item.values);
        if (values.containsKey("attachment")) {
            values.put("attachment", item.attachments.isEmpty() ? new ArrayList<>() : Store.list("Y"));
        }
        StringBuilder xml = new StringBuilder("<Entity Type=\"" + item.type + "\"><Fields>");
        values.forEach((name, list) -> {
            xml.append("<Field Name=\"").append(escape(name)).append("\">");
            list.forEach(v -> xml.append("<Value>").append(escape(v)).append("</Value>"));
            xml.append("</Field>");
        });
        return xml.append("</Fields></Entity>").toString();
    }

    private static String attachments(Item item) {
        StringBuilder xml = new StringBuilder("<Entities TotalResults=\"" + item.attachments.size() + "\">");
        int id = 1;
        for (Map.Entry<String, byte[]> a : item.attachments.entrySet()) {
            xml.append("<Entity Type=\"attachment\"><Fields><Field Name=\"id\"><Value>").append(id++).append("</Value></Field><Field Name=\"name\"><Value>")
                    .append(escape(a.getKey())).append("</Value></Field><Field Name=\"file-size\"><Value>").append(a.getValue().length)
                    .append("</Value></Field><Field Name=\"parent-id\"><Value>").append(item.id).append("</Value></Field></Fields></Entity>");
        }
        return xml.append("</Entities>").toString();
    }

    private static String links(List<Store.Link> links) {
        StringBuilder xml = new StringBuilder("<defect-links>");
        for (Store.Link l : links) {
            xml.append("<defect-link><id>").append(l.id).append("</id><first-endpoint-id>").append(l.first).append("</first-endpoint-id><second-endpoint-id>")
                    .append(l.second).append("</second-endpoint-id><second-endpoint-type>").append(l.secondType).append("</second-endpoint-type><owner>")
                    .append(escape(l.owner)).append("</owner><creation-time>").append(l.created).append("</creation-time></defect-link>");
        }
        return xml.append("</defect-links>").toString();
    }

    private boolean releaseLocks(String session) {
        store.domains.values().forEach(ps -> ps.values().forEach(p -> p.items.values().forEach(items -> items.values().forEach(i -> {
            if (session.equals(i.lockedBy)) {
                i.lockedBy = null;
            }
        }))));
        return true;
    }

    private static void checkType(Element entity, String type) {
        if (!type.equals(entity.getAttribute("Type"))) {
            throw new Fault(400, Store.GENERAL, "Entity Type '" + entity.getAttribute("Type") + "' does not match the collection of " + type);
        }
    }

    /** The fields of an Entity body; several Values are joined by ";". */
    private static Map<String, String> fields(Element entity) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Element group : Store.children(entity, "Fields")) {
            for (Element field : Store.children(group, "Field")) {
                List<String> values = new ArrayList<>();
                Store.children(field, "Value").forEach(v -> values.add(v.getTextContent()));
                fields.put(field.getAttribute("Name"), String.join(";", values));
            }
        }
        return fields;
    }

    private static Element parse(byte[] body, String root) {
        Element element;
        try {
            element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            throw new Fault(400, Store.GENERAL, "The body is no XML: " + e.getMessage());
        }
        if (!element.getNodeName().equals(root)) {
            throw new Fault(400, Store.GENERAL, "Expected " + root + ", not " + element.getNodeName());
        }
        return element;
    }

    private static String text(Element parent, String name) {
        List<Element> children = Store.children(parent, name);
        if (children.isEmpty()) {
            throw new Fault(400, Store.GENERAL, "Missing " + name);
        }
        return children.get(0).getTextContent().trim();
    }

    private static int integer(Element parent, String name) {
        try {
            return Integer.parseInt(text(parent, name));
        } catch (NumberFormatException e) {
            throw new Fault(400, Store.GENERAL, name + " must be a number");
        }
    }

    private static void allow(String method, String... allowed) {
        if (!Arrays.asList(allowed).contains(method)) {
            throw new Fault(405, "qccore.operation-not-supported", method + " is not supported here");
        }
    }

    /** A query parameter, percent-decoded only (a "+" stays a "+"). */
    private static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            if (decode(parts[0]).equals(name)) {
                return parts.length == 2 ? decode(parts[1]) : "";
            }
        }
        return null;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fault(400, Store.GENERAL, "Bad percent-encoding: " + text);
        }
    }

    /** Lenient: "a=1; b=2", "$Version=1; a=1;$Path=/" and "a=1;Version=1;Path=/" all give a. */
    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String part : header.split("[;,]")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && !pair[0].startsWith("$") && !Arrays.asList("version", "path", "domain").contains(pair[0].toLowerCase())) {
                    cookies.put(pair[0], pair[1].replace("\"", ""));
                }
            }
        }
        return cookies;
    }

    private static void sendError(HttpExchange exchange, int status, String id, String title) throws IOException {
        String xml = "<QCRestException><Id>" + escape(id) + "</Id><Title>" + escape(title) + "</Title><StackTrace>" + escape(id + ": " + title)
                + "</StackTrace></QCRestException>";
        send(exchange, status, XML, xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        if (XML.equals(type)) {
            body = concat("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>".getBytes(StandardCharsets.UTF_8), body);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (java.io.OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
