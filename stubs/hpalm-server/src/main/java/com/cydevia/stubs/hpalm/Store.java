/*
 * Stand-in for the HP ALM server's data: domains, projects, entity types with their field metadata
 * and subtypes, entities, attachments, defect links, locks and check-outs, loaded from a seed file,
 * and the rules that the REST calls apply to them.
 */
package com.cydevia.stubs.hpalm;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class Store {

    static final String GENERAL = "qccore.general-error";
    static final String NOT_FOUND = "qccore.entity-not-found";
    static final String LOCKED = "qccore.lock-failure";

    private static final Pattern DATE = Pattern.compile("(\\d{1,4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?");

    /** A refused call: HTTP status, QC error id and title. */
    static final class Fault extends RuntimeException {
        final int status;
        final String id;

        Fault(int status, String id, String title) {
            super(title);
            this.status = status;
            this.id = id;
        }
    }

    static final class FieldMeta {
        String name, label, physicalName, type, listId;
        boolean editable, multi;
    }

    static final class TypeMeta {
        final Map<String, FieldMeta> fields = new LinkedHashMap<>();
        final List<String[]> subtypes = new ArrayList<>();
    }

    static final class Item {
        final String type;
        final int id;
        final Map<String, List<String>> values = new LinkedHashMap<>();
        final Map<String, byte[]> attachments = new LinkedHashMap<>();
        String lockedBy, checkedOutBy;

        Item(String type, int id) {
            this.type = type;
            this.id = id;
            values.put("id", list(String.valueOf(id)));
        }

        String first(String field) {
            List<String> v = values.get(field);
            return v == null || v.isEmpty() ? null : v.get(0);
        }
    }

    static final class Link {
        int id, first, second;
        String secondType, owner, created;
    }

    static final class Project {
        final Set<String> versioned = new HashSet<>();
        final Map<String, TreeMap<Integer, Item>> items = new HashMap<>();
        final List<Link> links = new ArrayList<>();
        int nextLinkId = 1;

        TreeMap<Integer, Item> items(String type) {
            return items.computeIfAbsent(type, t -> new TreeMap<>());
        }
    }

    static final Set<String> TYPES = new HashSet<>(Arrays.asList("requirement", "defect", "test", "test-folder"));

    int pageSize = 100;
    final Map<String, String> users = new HashMap<>();
    final Map<String, TypeMeta> types = new HashMap<>();
    final Map<String, Map<String, Project>> domains = new LinkedHashMap<>();

    /** Loads the seed; design steps, traces and coverage go to the database when there is one. */
    Store(Element seed, Database db) throws Exception {
        if (!seed.getAttribute("page-size").isEmpty()) {
            pageSize = Integer.parseInt(seed.getAttribute("page-size"));
        }
        for (Element user : children(seed, "user")) {
            users.put(user.getAttribute("name"), user.getAttribute("password"));
        }
        for (Element type : children(seed, "entity-type")) {
            TypeMeta meta = new TypeMeta();
            for (Element f : children(type, "field")) {
                FieldMeta field = new FieldMeta();
                field.name = f.getAttribute("name");
                field.label = f.hasAttribute("label") ? f.getAttribute("label") : field.name;
                field.physicalName = f.hasAttribute("physical-name") ? f.getAttribute("physical-name") : field.name.toUpperCase().replace('-', '_');
                field.type = f.getAttribute("type");
                field.listId = f.hasAttribute("list") ? f.getAttribute("list") : null;
                field.editable = !"false".equals(f.getAttribute("editable"));
                field.multi = "true".equals(f.getAttribute("multi"));
                meta.fields.put(field.name, field);
            }
            for (Element s : children(type, "subtype")) {
                meta.subtypes.add(new String[] { s.getAttribute("id"), s.getAttribute("name") });
            }
            types.put(type.getAttribute("name"), meta);
        }
        for (Element d : children(seed, "domain")) {
            Map<String, Project> projects = domains.computeIfAbsent(d.getAttribute("name"), n -> new LinkedHashMap<>());
            for (Element p : children(d, "project")) {
                Project project = new Project();
                project.versioned.addAll(Arrays.asList(p.getAttribute("versioned").split("\\s*,\\s*")));
                projects.put(p.getAttribute("name"), project);
                for (Element e : children(p, "entity")) {
                    Item item = new Item(e.getAttribute("type"), Integer.parseInt(e.getAttribute("id")));
                    NamedNodeMap attributes = e.getAttributes();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        String name = attributes.item(i).getNodeName();
                        if (!name.equals("type") && !name.equals("id")) {
                            item.values.put(name, normalize(item.type, name, attributes.item(i).getNodeValue(), false));
                        }
                    }
                    for (Element a : children(e, "attachment")) {
                        item.attachments.put(a.getAttribute("name"), a.getTextContent().getBytes(StandardCharsets.UTF_8));
                    }
                    project.items(item.type).put(item.id, item);
                }
                for (Element l : children(p, "defect-link")) {
                    Link link = new Link();
                    link.id = project.nextLinkId++;
                    link.first = integer(l, "defect");
                    link.second = integer(l, "to");
                    link.secondType = l.getAttribute("type");
                    link.owner = l.getAttribute("owner");
                    link.created = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString();
                    project.links.add(link);
                }
                if (db != null) {
                    db.addProject(p.getAttribute("name"));
                    for (Element s : children(p, "design-step")) {
                        db.addStep(integer(s, "test"), integer(s, "order"), s.getAttribute("name"), s.getAttribute("description"), s.getAttribute("expected"));
                    }
                    for (Element t : children(p, "trace")) {
                        db.addTrace(integer(t, "from"), integer(t, "to"));
                    }
                    for (Element c : children(p, "coverage")) {
                        db.addCoverage(integer(c, "requirement"), integer(c, "test"));
                    }
                }
            }
        }
    }

    Project project(String domain, String name) {
        Map<String, Project> projects = domains.get(domain);
        Project project = projects == null ? null : projects.get(name);
        if (project == null) {
            throw new Fault(404, "qccore.project-not-found", "Project " + domain + "/" + name + " not found");
        }
        return project;
    }

    TypeMeta meta(String type) {
        TypeMeta meta = types.get(type);
        if (meta == null || !TYPES.contains(type)) {
            throw new Fault(404, "qccore.entity-type-not-found", "Unknown entity type " + type);
        }
        return meta;
    }

    Item item(Project project, String type, String id) {
        Item item = id.matches("\\d+") ? project.items(type).get(Integer.valueOf(id)) : null;
        if (item == null) {
            throw new Fault(404, NOT_FOUND, "Entity " + type + " " + id + " not found");
        }
        return item;
    }

    List<Item> query(Project project, String type, String query) {
        return project.items(type).values().stream().filter(Query.parse(query, field -> field(type, field))).collect(Collectors.toList());
    }

    Item create(Project project, String type, Map<String, String> fields) {
        TreeMap<Integer, Item> items = project.items(type);
        Item item = new Item(type, items.isEmpty() ? 1 : items.lastKey() + 1);
        write(project, item, fields, true);
        if (types.get(type).fields.containsKey("vc-version-number")) {
            item.values.put("vc-version-number", list("1"));
        }
        return item;
    }

    void update(Project project, Item item, Map<String, String> fields, String session) {
        checkWritable(project, item, session);
        write(project, item, fields, false);
    }

    void delete(Project project, Item item, String session) {
        if (item.lockedBy != null && !item.lockedBy.equals(session) || item.checkedOutBy != null && !item.checkedOutBy.equals(session)) {
            throw new Fault(423, LOCKED, "Entity " + item.id + " is locked or checked out by another session");
        }
        for (Item child : item.type.equals("requirement") ? children(project, item.type, String.valueOf(item.id)) : new ArrayList<Item>()) {
            delete(project, child, session);
        }
        project.items(item.type).remove(item.id);
        project.links.removeIf(l -> l.first == item.id && item.type.equals("defect") || l.second == item.id && item.type.equals(l.secondType));
    }

    void lock(Project project, Item item, String session, boolean lock) {
        if (lock && item.lockedBy != null && !item.lockedBy.equals(session)) {
            throw new Fault(423, LOCKED, "Entity " + item.id + " is locked by another session");
        }
        if (!lock && !session.equals(item.lockedBy)) {
            throw new Fault(400, LOCKED, "Entity " + item.id + " is not locked by this session");
        }
        item.lockedBy = lock ? session : null;
    }

    void checkOut(Project project, Item item, String session) {
        if (!project.versioned.contains(item.type)) {
            throw new Fault(400, GENERAL, "Entity type " + item.type + " is not version controlled");
        }
        if (item.checkedOutBy != null && !item.checkedOutBy.equals(session)) {
            throw new Fault(423, "qccore.check-out-failure", "Entity " + item.id + " is checked out by another session");
        }
        item.checkedOutBy = session;
    }

    void checkIn(Item item, String session) {
        if (!session.equals(item.checkedOutBy)) {
            throw new Fault(400, "qccore.check-in-failure", "Entity " + item.id + " is not checked out by this session");
        }
        item.checkedOutBy = null;
        String version = item.first("vc-version-number");
        if (version != null) {
            item.values.put("vc-version-number", list(String.valueOf(Integer.parseInt(version) + 1)));
        }
    }

    void addAttachment(Project project, Item item, String name, byte[] content, String session) {
        checkWritable(project, item, session);
        if (name == null || name.isEmpty()) {
            throw new Fault(400, GENERAL, "The attachment has no name (slug header)");
        }
        item.attachments.put(name, content);
    }

    void removeAttachment(Project project, Item item, String name, String session) {
        checkWritable(project, item, session);
        if (item.attachments.remove(name) == null) {
            throw new Fault(404, NOT_FOUND, "Attachment " + name + " not found");
        }
    }

    List<Link> links(Project project, Item defect) {
        return project.links.stream().filter(l -> l.first == defect.id).collect(Collectors.toList());
    }

    Link addLink(Project project, Item defect, int first, int second, String secondType, String user, String session) {
        checkWritable(project, defect, session);
        if (first != defect.id) {
            throw new Fault(400, GENERAL, "first-endpoint-id " + first + " is not defect " + defect.id);
        }
        if (!Arrays.asList("requirement", "defect", "test").contains(secondType)) {
            throw new Fault(400, GENERAL, "Unsupported second-endpoint-type " + secondType);
        }
        item(project, secondType, String.valueOf(second));
        Link link = new Link();
        link.id = project.nextLinkId++;
        link.first = first;
        link.second = second;
        link.secondType = secondType;
        link.owner = user;
        link.created = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString();
        project.links.add(link);
        return link;
    }

    void removeLink(Project project, Item defect, String linkId, String session) {
        checkWritable(project, defect, session);
        if (!project.links.removeIf(l -> l.first == defect.id && String.valueOf(l.id).equals(linkId))) {
            throw new Fault(404, NOT_FOUND, "Defect link " + linkId + " not found");
        }
    }

    /** The metadata of a field, null for types without metadata (test folders). */
    FieldMeta field(String type, String field) {
        TypeMeta meta = types.get(type);
        FieldMeta f = meta == null ? null : meta.fields.get(field);
        if (meta != null && f == null) {
            throw new Fault(400, GENERAL, "Unknown field " + field + " of " + type);
        }
        return f;
    }

    private void checkWritable(Project project, Item item, String session) {
        if (project.versioned.contains(item.type) ? !session.equals(item.checkedOutBy) : item.lockedBy != null && !item.lockedBy.equals(session)) {
            throw new Fault(423, LOCKED, "Entity " + item.id + (project.versioned.contains(item.type) ? " must be checked out first" : " is locked by another session"));
        }
    }

    /** Validates every value first, then applies them; parent-id and order-id place the item among its siblings. */
    private void write(Project project, Item item, Map<String, String> fields, boolean create) {
        Map<String, List<String>> changes = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            changes.put(e.getKey(), normalize(item.type, e.getKey(), e.getValue(), true));
        }
        TypeMeta meta = types.get(item.type);
        if (meta == null || !meta.fields.containsKey("parent-id")) {
            item.values.putAll(changes);
            project.items(item.type).put(item.id, item);
            return;
        }
        List<String> parentValue = changes.remove("parent-id");
        List<String> orderValue = changes.remove("order-id");
        String oldParent = item.first("parent-id");
        String parent = parentValue == null || parentValue.isEmpty() ? (create || parentValue != null ? "0" : oldParent) : parentValue.get(0);
        if (create || parentValue != null) {
            checkParent(project, item, parent);
        }
        item.values.putAll(changes);
        project.items(item.type).put(item.id, item);
        item.values.put("parent-id", list(parent));
        if (meta.fields.containsKey("order-id") && (create || !parent.equals(oldParent) || orderValue != null)) {
            List<Item> siblings = children(project, item.type, parent);
            siblings.remove(item);
            int index = orderValue == null || orderValue.isEmpty() ? siblings.size() : Math.max(0, Math.min(siblings.size(), Integer.parseInt(orderValue.get(0)) - 1));
            siblings.add(index, item);
            renumber(siblings);
            if (oldParent != null && !oldParent.equals(parent)) {
                renumber(children(project, item.type, oldParent));
            }
        }
    }

    private void checkParent(Project project, Item item, String parent) {
        String parentType = item.type.equals("test") ? "test-folder" : item.type;
        if (parentType.equals("requirement") && parent.equals("0")) {
            return;
        }
        Item p = parent.matches("\\d+") ? project.items(parentType).get(Integer.valueOf(parent)) : null;
        if (p == null) {
            throw new Fault(400, GENERAL, "Parent " + parentType + " " + parent + " does not exist");
        }
        for (Item up = p; up != null && parentType.equals(item.type); up = project.items(parentType).get(Integer.valueOf(up.values.getOrDefault("parent-id", list("0")).get(0)))) {
            if (up == item) {
                throw new Fault(400, GENERAL, "Entity " + item.id + " cannot be moved below itself");
            }
        }
    }

    private static List<Item> children(Project project, String type, String parent) {
        return project.items(type).values().stream().filter(i -> parent.equals(i.first("parent-id")))
                .sorted(Comparator.comparing((Item i) -> i.first("order-id") == null ? Integer.MAX_VALUE : Integer.parseInt(i.first("order-id"))).thenComparing(i -> i.id))
                .collect(Collectors.toList());
    }

    private static void renumber(List<Item> siblings) {
        for (int i = 0; i < siblings.size(); i++) {
            siblings.get(i).values.put("order-id", list(String.valueOf(i + 1)));
        }
    }

    /** Splits multi-value fields on ";" and normalises dates; an empty value clears the field. */
    private List<String> normalize(String type, String field, String raw, boolean write) {
        FieldMeta f = field(type, field);
        if (write && f != null && !f.editable) {
            throw new Fault(400, GENERAL, "Field " + field + " of " + type + " is read-only");
        }
        if (raw == null || raw.isEmpty()) {
            return new ArrayList<>();
        }
        if (f == null) {
            return list(raw);
        }
        if (f.multi) {
            return Arrays.stream(raw.split(";")).map(String::trim).filter(v -> !v.isEmpty()).collect(Collectors.toList());
        }
        if (f.type.equals("Number") && !raw.trim().matches("-?\\d+")) {
            throw new Fault(400, GENERAL, "Field " + field + " takes a number, not " + raw);
        }
        if (f.type.equals("Date") || f.type.equals("DateTime")) {
            Matcher m = DATE.matcher(raw.trim());
            if (!m.matches()) {
                throw new Fault(400, GENERAL, "Field " + field + " takes a date, not " + raw);
            }
            LocalDateTime date;
            try {
                date = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                    m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                    m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            } catch (DateTimeException e) {
                throw new Fault(400, GENERAL, "Field " + field + " takes a date, not " + raw);
            }
            return list(date.format(DateTimeFormatter.ofPattern(f.type.equals("Date") ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss")));
        }
        return list(raw);
    }

    static List<String> list(String value) {
        List<String> list = new ArrayList<>();
        list.add(value);
        return list;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || n.getNodeName().equals(name))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static int integer(Element e, String attribute) {
        return Integer.parseInt(e.getAttribute(attribute));
    }
}
