/*
 * Stand-in for a JIRA server's data: the metadata seeded from a JSON file (users, projects, issue
 * types, fields with options, statuses with their workflow, link types) and the issues, kept in
 * memory with comments, attachments, links and logged work.
 */
package com.cydevia.jiraserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps seeded metadata and issues in memory, checks and applies writes, and renders issues as
 * JIRA REST JSON, but with fixed rules where JIRA is configurable: one screen and one set of
 * required fields for every project and issue type, a single id counter, and fixed working hours.
 */
class JiraStore {

    static final String CUSTOM = "com.atlassian.jira.plugin.system.customfieldtypes:";

    static final String NOT_ON_SCREEN = "Field '%s' cannot be set. It is not on the appropriate screen, or unknown.";

    /** A request that JIRA refuses: the status and the body's messages. */
    static class JiraError extends RuntimeException {
        final int status;
        final Map<String, String> errors;

        JiraError(int status, String message, Map<String, String> errors) {
            super(message);
            this.status = status;
            this.errors = errors;
        }

        JiraError(int status, String message) {
            this(status, message, new LinkedHashMap<>());
        }
    }

    static class Field {
        final String id, name, kind;
        final boolean custom;
        final Map<String, Object> schema = new LinkedHashMap<>();
        final List<Map<String, Object>> options = new ArrayList<>();
        final Map<String, List<Map<String, Object>>> children = new HashMap<>();

        Field(String id, String name, String kind, boolean custom) {
            this.id = id;
            this.name = name;
            this.kind = kind;
            this.custom = custom;
        }

        String valueKey() {
            return custom ? "value" : "name";
        }
    }

    static class Project {
        String id, key, name;
        int counter;
        final Map<String, List<Map<String, Object>>> options = new HashMap<>();
    }

    static class Issue {
        long id;
        String key;
        Project project;
        Date created, updated;
        final Map<String, Object> values = new HashMap<>();
        final List<Map<String, Object>> comments = new ArrayList<>();
        final List<Attachment> attachments = new ArrayList<>();
    }

    static class Attachment {
        String id, fileName, author;
        byte[] content;
        Date created;
    }

    static class Link {
        String id, type;
        Issue from, to;
    }

    final Map<String, String> passwords = new HashMap<>();
    final Map<String, String> displayNames = new HashMap<>();
    final Map<String, Field> fields = new LinkedHashMap<>();
    final Map<String, Project> projects = new LinkedHashMap<>();
    final List<Map<String, Object>> issueTypes = new ArrayList<>();
    final List<Map<String, Object>> statuses = new ArrayList<>();
    final List<Map<String, Object>> transitions = new ArrayList<>();
    final List<Map<String, Object>> linkTypes = new ArrayList<>();
    final Map<Long, Issue> issues = new LinkedHashMap<>();
    final List<Link> links = new ArrayList<>();
    /**
     * Issue types, statuses, link types, options, projects, comments, attachments, links and
     * issues all take their ids from this one counter, so no two of them share an id, whereas JIRA
     * numbers each kind of object on its own.
     */
    private long nextId = 10000;

    @SuppressWarnings("unchecked")
    JiraStore(Map<String, Object> seed) {
        for (Map<String, Object> user : (List<Map<String, Object>>) seed.get("users")) {
            passwords.put((String) user.get("name"), (String) user.get("password"));
            displayNames.put((String) user.get("name"), (String) user.getOrDefault("displayName", user.get("name")));
        }
        for (Map<String, Object> type : (List<Map<String, Object>>) seed.get("issueTypes")) {
            issueTypes.add(item("id", id(), "name", type.get("name"), "subtask", type.getOrDefault("subtask", false)));
        }
        for (String status : (List<String>) seed.get("statuses")) {
            statuses.add(item("id", id(), "name", status));
        }
        int transitionId = 11;
        for (Map<String, Object> transition : (List<Map<String, Object>>) seed.get("transitions")) {
            transition.put("id", String.valueOf(transitionId++));
            transitions.add(transition);
        }
        for (Map<String, Object> type : (List<Map<String, Object>>) seed.get("linkTypes")) {
            linkTypes.add(item("id", id(), "name", type.get("name"), "inward", type.get("inward"), "outward", type.get("outward")));
        }
        system("summary", "Summary", "text", "string", null);
        system("description", "Description", "text", "string", null);
        system("environment", "Environment", "text", "string", null);
        system("issuetype", "Issue Type", "issuetype", "issuetype", null);
        system("project", "Project", "project", "project", null);
        system("status", "Status", "status", "status", null);
        system("priority", "Priority", "option", "priority", null).options.addAll(options((List<String>) seed.get("priorities"), "name"));
        system("resolution", "Resolution", "option", "resolution", null).options.addAll(options((List<String>) seed.get("resolutions"), "name"));
        system("components", "Component/s", "options", "array", "component");
        system("fixVersions", "Fix Version/s", "options", "array", "version");
        system("versions", "Affects Version/s", "options", "array", "version");
        system("labels", "Labels", "labels", "array", "string");
        system("assignee", "Assignee", "user", "user", null);
        system("reporter", "Reporter", "user", "user", null);
        system("created", "Created", "datetime", "datetime", null);
        system("updated", "Updated", "datetime", "datetime", null);
        system("duedate", "Due Date", "date", "date", null);
        system("comment", "Comment", "comment", "comments-page", null);
        system("attachment", "Attachment", "attachment", "array", "attachment");
        system("issuelinks", "Linked Issues", "issuelinks", "array", "issuelinks");
        system("timetracking", "Time tracking", "timetracking", "timetracking", null);
        int customId = 10100;
        for (Map<String, Object> custom : (List<Map<String, Object>>) seed.get("customFields")) {
            String type = (String) custom.get("type");
            // Only these seven custom field types are known here, whereas JIRA also offers many
            // other types, such as user pickers and date pickers.
            String[] kind = Map.of("select", new String[] { "option", "option", null }, "multicheckboxes", new String[] { "options", "array", "option" },
                    "cascadingselect", new String[] { "cascade", "option-with-child", null }, "textfield", new String[] { "text", "string", null },
                    "textarea", new String[] { "text", "string", null }, "labels", new String[] { "labels", "array", "string" },
                    "float", new String[] { "number", "number", null }).get(type);
            Field field = new Field("customfield_" + customId, (String) custom.get("name"), kind[0], true);
            field.schema.putAll(item("type", kind[1], "items", kind[2], "custom", CUSTOM + type, "customId", customId++));
            field.schema.values().removeIf(v -> v == null);
            Object options = custom.get("options");
            if (options instanceof Map) {
                for (Map.Entry<String, List<String>> root : ((Map<String, List<String>>) options).entrySet()) {
                    Map<String, Object> option = item("id", id(), "value", root.getKey());
                    field.options.add(option);
                    field.children.put((String) option.get("id"), options(root.getValue(), "value"));
                }
            } else if (options != null) {
                field.options.addAll(options((List<String>) options, "value"));
            }
            fields.put(field.id, field);
        }
        for (Map<String, Object> seeded : (List<Map<String, Object>>) seed.get("projects")) {
            Project project = new Project();
            project.id = id();
            project.key = (String) seeded.get("key");
            project.name = (String) seeded.get("name");
            project.options.put("components", options((List<String>) seeded.getOrDefault("components", List.of()), "name"));
            List<Map<String, Object>> versions = options((List<String>) seeded.getOrDefault("versions", List.of()), "name");
            project.options.put("fixVersions", versions);
            project.options.put("versions", versions);
            projects.put(project.key, project);
        }
    }

    private Field system(String id, String name, String kind, String type, String items) {
        Field field = new Field(id, name, kind, false);
        field.schema.putAll(item("type", type, "items", items, "system", id));
        field.schema.values().removeIf(v -> v == null);
        fields.put(id, field);
        return field;
    }

    private List<Map<String, Object>> options(List<String> names, String key) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (String name : names) {
            result.add(item("id", id(), key, name));
        }
        return result;
    }

    private String id() {
        return String.valueOf(nextId++);
    }

    static Map<String, Object> item(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
    }

    // ---- lookups

    Issue issue(String keyOrId) {
        for (Issue issue : issues.values()) {
            if (issue.key.equalsIgnoreCase(keyOrId) || String.valueOf(issue.id).equals(keyOrId)) {
                return issue;
            }
        }
        throw new JiraError(404, "Issue Does Not Exist");
    }

    Project project(Object ref) {
        for (Project project : projects.values()) {
            if (ref != null && (ref.equals(project.key) || ref.equals(project.id) || ref.toString().equalsIgnoreCase(project.name))) {
                return project;
            }
        }
        return null;
    }

    Map<String, Object> issueType(String name) {
        return issueTypes.stream().filter(t -> t.get("name").equals(name)).findFirst().orElse(null);
    }

    List<Map<String, Object>> options(Field field, Project project) {
        return project.options.getOrDefault(field.id, field.options);
    }

    List<Map<String, Object>> transitionsOf(Issue issue) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> transition : transitions) {
            Object from = transition.get("from");
            if (from == null || ((List<?>) from).contains(issue.values.get("status"))) {
                result.add(transition);
            }
        }
        return result;
    }

    // ---- screens: the operations a field offers on the create or edit screen, null when not on it

    List<String> operations(Field field, boolean create) {
        // Every project and issue type gets the same screen here, differing only between create
        // and edit, whereas JIRA lets each project and issue type have its own create and edit
        // screens.
        switch (field.kind) {
            case "status":
            case "datetime":
                return null;
            case "project":
                return create ? List.of("set") : null;
            case "comment":
                return create ? null : List.of("add", "edit", "remove");
            case "attachment":
                return List.of();
            case "issuelinks":
                return List.of("add");
            case "labels":
            case "options":
                return List.of("add", "set", "remove");
            default:
                return field.id.equals("resolution") ? null : List.of("set");
        }
    }

    Map<String, Object> fieldMeta(Field field, Project project, List<String> operations) {
        // Only summary, issue type and project are ever marked required here, whereas JIRA's field
        // configurations can make other fields required too.
        Map<String, Object> meta = item("required", List.of("summary", "issuetype", "project").contains(field.id), "schema", field.schema, "name", field.name,
                "key", field.id, "operations", operations);
        if (field.kind.equals("option") || field.kind.equals("options") || field.kind.equals("cascade")) {
            meta.put("allowedValues", options(field, project));
        }
        return meta;
    }

    Map<String, Object> screen(Project project, boolean create) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Field field : fields.values()) {
            List<String> operations = operations(field, create);
            if (operations != null) {
                result.put(field.id, fieldMeta(field, project, operations));
            }
        }
        return result;
    }

    // ---- writing: the fields (set) and update operations of a create, edit or transition

    /**
     * Applies the values to the issue, all or nothing; screen gives a field's operations or null.
     */
    @SuppressWarnings("unchecked")
    void apply(Issue issue, Map<String, Object> set, Map<String, Object> update, Function<Field, List<String>> screen) {
        Map<String, Object> values = new HashMap<>(issue.values);
        Map<String, String> errors = new LinkedHashMap<>();
        List<Object[]> operations = new ArrayList<>();
        if (set != null) {
            set.forEach((id, value) -> operations.add(new Object[] { id, "set", value }));
        }
        if (update != null) {
            update.forEach((id, ops) -> {
                for (Map<String, Object> op : (List<Map<String, Object>>) ops) {
                    op.forEach((name, value) -> operations.add(new Object[] { id, name, value }));
                }
            });
        }
        for (Object[] operation : operations) {
            String id = (String) operation[0];
            Field field = fields.get(id);
            List<String> allowed = field == null ? null : screen.apply(field);
            try {
                if (allowed == null || !allowed.contains(operation[1])) {
                    throw new IllegalArgumentException(String.format(NOT_ON_SCREEN, id));
                }
                apply(field, issue.project, values, (String) operation[1], operation[2]);
            } catch (IllegalArgumentException e) {
                errors.put(id, e.getMessage());
            }
        }
        if (values.get("summary") == null) {
            errors.put("summary", "You must specify a summary of the issue.");
        }
        if (!errors.isEmpty()) {
            throw new JiraError(400, null, errors);
        }
        issue.values.clear();
        values.forEach((id, value) -> {
            if (value != null) {
                issue.values.put(id, value);
            }
        });
        issue.updated = new Date();
    }

    @SuppressWarnings("unchecked")
    private void apply(Field field, Project project, Map<String, Object> values, String op, Object value) {
        if (field.kind.equals("timetracking")) {
            Long[] times = ((Long[]) values.getOrDefault("timetracking", new Long[3])).clone();
            Map<String, Object> estimates = (Map<String, Object>) value;
            String[] names = { "originalEstimate", "remainingEstimate" };
            for (int i = 0; i < names.length; i++) {
                if (estimates.containsKey(names[i])) {
                    String text = String.valueOf(estimates.get(names[i]));
                    times[i] = text.isEmpty() || estimates.get(names[i]) == null ? null : Durations.parse(text);
                    if (times[i] != null && times[i] < 0) {
                        throw new IllegalArgumentException("The " + names[i] + " specified is not valid.");
                    }
                }
            }
            values.put("timetracking", times);
        } else if (field.kind.equals("labels") || field.kind.equals("options")) {
            List<Object> list = new ArrayList<>((List<Object>) values.getOrDefault(field.id, List.of()));
            if (op.equals("set")) {
                list.clear();
                for (Object element : value == null ? List.of() : (List<Object>) value) {
                    list.add(convert(field, project, element));
                }
            } else {
                Object element = convert(field, project, value);
                list.remove(element);
                if (op.equals("add")) {
                    list.add(element);
                }
            }
            values.put(field.id, list.isEmpty() ? null : list);
        } else {
            values.put(field.id, convert(field, project, value));
        }
    }

    @SuppressWarnings("unchecked")
    private Object convert(Field field, Project project, Object value) {
        Map<String, Object> map = value instanceof Map ? (Map<String, Object>) value : null;
        switch (field.kind) {
            case "text":
                if (value != null && !(value instanceof String)) {
                    throw new IllegalArgumentException("Operation value must be a string");
                }
                return "".equals(value) ? null : value;
            case "labels":
                if (!(value instanceof String) || ((String) value).contains(" ")) {
                    throw new IllegalArgumentException("The label '" + value + "' contains spaces which is invalid.");
                }
                return value;
            case "number":
                if (value != null && !(value instanceof Number)) {
                    throw new IllegalArgumentException("Operation value must be a number");
                }
                return value == null ? null : ((Number) value).doubleValue();
            case "date":
                if (value != null && !"".equals(value) && !String.valueOf(value).matches("\\d{4}-\\d{2}-\\d{2}")) {
                    throw new IllegalArgumentException("Error parsing date string: " + value);
                }
                return "".equals(value) ? null : value;
            case "user":
                String name = map == null ? null : (String) map.get("name");
                if (map == null || "-1".equals(map.get("id")) || name == null || name.isEmpty()) {
                    return null;
                }
                if (!passwords.containsKey(name)) {
                    throw new IllegalArgumentException("User '" + name + "' does not exist.");
                }
                return name;
            case "issuetype":
                Map<String, Object> type = map == null ? null
                        : issueTypes.stream().filter(t -> t.get("id").equals(map.get("id")) || t.get("name").equals(map.get("name"))).findFirst().orElse(null);
                if (type == null) {
                    throw new IllegalArgumentException(map == null ? "issue type is required" : "Could not find issuetype by id or name.");
                }
                return type.get("name");
            case "cascade":
                if (map == null) {
                    return null;
                }
                Map<String, Object> root = option(field, field.options, map);
                if (root == null) {
                    return null;
                }
                Map<String, Object> result = new LinkedHashMap<>(root);
                Object child = map.get("child");
                if (child instanceof Map) {
                    result.put("child", option(field, field.children.get(root.get("id")), (Map<String, Object>) child));
                }
                return result;
            default:
                if (map == null) {
                    if (value != null) {
                        throw new IllegalArgumentException("Operation value must be an object");
                    }
                    return null;
                }
                return option(field, options(field, project), map);
        }
    }

    private Map<String, Object> option(Field field, List<Map<String, Object>> options, Map<String, Object> ref) {
        Object id = ref.get("id");
        if ("-1".equals(id)) {
            return null;
        }
        for (Map<String, Object> option : options) {
            if (id != null ? option.get("id").equals(String.valueOf(id)) : option.get(field.valueKey()).equals(ref.get(field.valueKey()))) {
                return option;
            }
        }
        throw new IllegalArgumentException(field.custom ? "Option id '" + id + "' is not valid" : "Could not find " + field.id + " by id or name.");
    }

    // ---- the issue as JSON

    Map<String, Object> user(String name, String base) {
        // Every user is reported as active here, while JIRA reports a deactivated user with active
        // false.
        return name == null ? null
                : item("self", base + "rest/api/2/user?username=" + name, "name", name, "key", name, "displayName", displayNames.get(name), "active", true);
    }

    Map<String, Object> ref(Issue issue, String base) {
        return item("id", String.valueOf(issue.id), "key", issue.key, "self", base + "rest/api/2/issue/" + issue.id);
    }

    Map<String, Object> json(Issue issue, String only, boolean rendered, String base) {
        Map<String, Object> result = ref(issue, base);
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, Object> html = new LinkedHashMap<>();
        List<String> wanted = only == null || only.isEmpty() || only.contains("*all") ? null : List.of(only.split(","));
        for (Field field : fields.values()) {
            if (wanted == null || wanted.contains(field.id)) {
                values.put(field.id, value(issue, field, base));
                if (field.id.equals("description") || field.id.equals("environment")) {
                    html.put(field.id, WikiRenderer.render((String) issue.values.get(field.id), issue.attachments, base));
                }
            }
        }
        result.put("fields", values);
        if (rendered) {
            result.put("renderedFields", html);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Object value(Issue issue, Field field, String base) {
        Object value = issue.values.get(field.id);
        switch (field.kind) {
            case "user":
                return user((String) value, base);
            case "labels":
            case "options":
                return value == null ? List.of() : value;
            case "issuetype":
                return issueType((String) value);
            case "status":
                return statuses.stream().filter(s -> s.get("name").equals(value)).findFirst().orElse(null);
            case "project":
                return item("id", issue.project.id, "key", issue.project.key, "name", issue.project.name);
            case "datetime":
                return format(field.id.equals("created") ? issue.created : issue.updated);
            case "comment":
                List<Map<String, Object>> comments = new ArrayList<>();
                for (Map<String, Object> comment : issue.comments) {
                    Map<String, Object> shown = new LinkedHashMap<>(comment);
                    shown.put("author", user((String) comment.get("author"), base));
                    comments.add(shown);
                }
                return item("comments", comments, "maxResults", comments.size(), "total", comments.size(), "startAt", 0);
            case "attachment":
                List<Map<String, Object>> attachments = new ArrayList<>();
                for (Attachment attachment : issue.attachments) {
                    attachments.add(attachment(attachment, base));
                }
                return attachments;
            case "issuelinks":
                List<Map<String, Object>> result = new ArrayList<>();
                for (Link link : links) {
                    if (link.from == issue || link.to == issue) {
                        Issue other = link.from == issue ? link.to : link.from;
                        Map<String, Object> target = ref(other, base);
                        target.put("fields", item("summary", other.values.get("summary"), "status", value(other, fields.get("status"), base)));
                        result.add(item("id", link.id, "self", base + "rest/api/2/issueLink/" + link.id, "type", linkType(link.type),
                                link.from == issue ? "outwardIssue" : "inwardIssue", target));
                    }
                }
                return result;
            case "timetracking":
                Map<String, Object> times = new LinkedHashMap<>();
                Long[] minutes = (Long[]) value;
                String[] names = { "originalEstimate", "remainingEstimate", "timeSpent" };
                for (int i = 0; minutes != null && i < names.length; i++) {
                    if (minutes[i] != null) {
                        times.put(names[i], Durations.format(minutes[i]));
                        times.put(names[i] + "Seconds", minutes[i] * 60);
                    }
                }
                return times;
            default:
                return value;
        }
    }

    Map<String, Object> attachment(Attachment attachment, String base) {
        return item("self", base + "rest/api/2/attachment/" + attachment.id, "id", attachment.id, "filename", attachment.fileName, "author",
                user(attachment.author, base), "created", format(attachment.created), "size", attachment.content.length, "mimeType",
                JiraServer.mimeType(attachment.fileName), "content", base + "secure/attachment/" + attachment.id + "/" + attachment.fileName);
    }

    Map<String, Object> linkType(String name) {
        return linkTypes.stream().filter(t -> t.get("name").equals(name)).findFirst().orElse(null);
    }

    // ---- issue actions

    Issue create(Map<String, Object> body, String user) {
        @SuppressWarnings("unchecked")
        Map<String, Object> set = new LinkedHashMap<>((Map<String, Object>) body.getOrDefault("fields", Map.of()));
        Map<?, ?> projectField = set.get("project") instanceof Map ? (Map<?, ?>) set.remove("project") : Map.of();
        Object projectRef = projectField.containsKey("key") ? projectField.get("key") : projectField.get("id");
        Project project = project(projectRef);
        if (project == null) {
            throw new JiraError(400, null, new LinkedHashMap<>(Map.of("project", projectRef == null ? "project is required" : "valid project is required")));
        }
        if (set.get("issuetype") == null) {
            set.put("issuetype", null);
        }
        Issue issue = new Issue();
        issue.project = project;
        issue.created = new Date();
        // A new issue starts in the first seeded status, not in the initial status of its workflow
        // as in JIRA.
        issue.values.put("status", statuses.get(0).get("name"));
        issue.values.put("reporter", user);
        @SuppressWarnings("unchecked")
        Map<String, Object> update = (Map<String, Object>) body.get("update");
        apply(issue, set, update, f -> operations(f, true));
        issue.id = nextId++;
        issue.key = project.key + "-" + ++project.counter;
        issues.put(issue.id, issue);
        return issue;
    }

    void delete(Issue issue) {
        issues.remove(issue.id);
        links.removeIf(l -> l.from == issue || l.to == issue);
    }

    Map<String, Object> comment(Issue issue, String body, String user) {
        Date now = new Date();
        Map<String, Object> comment = item("id", id(), "author", user, "body", body, "created", format(now), "updated", format(now));
        issue.comments.add(comment);
        issue.updated = now;
        return comment;
    }

    void logWork(Issue issue, long minutes, boolean adjustRemaining) {
        // Only the totals change here, adding to time spent and maybe lowering the remaining
        // estimate; unlike JIRA, no worklog entry with its own author, start time or comment is
        // kept.
        Long[] times = ((Long[]) issue.values.getOrDefault("timetracking", new Long[3])).clone();
        times[2] = (times[2] == null ? 0 : times[2]) + minutes;
        if (adjustRemaining && times[1] != null) {
            times[1] = Math.max(0, times[1] - minutes);
        }
        issue.values.put("timetracking", times);
        issue.updated = new Date();
    }

    Link link(String type, Issue from, Issue to) {
        if (linkType(type) == null) {
            throw new JiraError(404, "No issue link type with name '" + type + "' found.");
        }
        for (Link link : links) {
            if (link.type.equals(type) && link.from == from && link.to == to) {
                return link;
            }
        }
        Link link = new Link();
        link.id = id();
        link.type = type;
        link.from = from;
        link.to = to;
        links.add(link);
        return link;
    }

    Attachment attach(Issue issue, String fileName, byte[] content, String user) {
        Attachment attachment = new Attachment();
        attachment.id = id();
        attachment.fileName = fileName;
        attachment.content = content;
        attachment.author = user;
        attachment.created = new Date();
        issue.attachments.add(attachment);
        return attachment;
    }

    /** Durations as JIRA writes them: bare numbers are minutes, else "1w 2d 3h 4m" (1d = 8h, 1w = 5d). */
    static final class Durations {
        private static final Pattern PART = Pattern.compile("(\\d+)\\s*([wdhm])");
        /**
         * A day is always 8 hours and a week always 5 days here, whereas JIRA makes the working
         * hours per day and the working days per week settings.
         */
        private static final long[] MINUTES = { 5 * 8 * 60, 8 * 60, 60, 1 };

        static long parse(String text) {
            text = text.trim();
            if (text.matches("\\d+")) {
                return Long.parseLong(text);
            }
            Matcher matcher = PART.matcher(text);
            long minutes = 0;
            int end = 0;
            while (matcher.find() && text.substring(end, matcher.start()).isBlank()) {
                minutes += Long.parseLong(matcher.group(1)) * MINUTES["wdhm".indexOf(matcher.group(2))];
                end = matcher.end();
            }
            return end == text.length() && end > 0 ? minutes : -1;
        }

        static String format(long minutes) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < MINUTES.length; i++) {
                if (minutes >= MINUTES[i]) {
                    text.append(text.length() > 0 ? " " : "").append(minutes / MINUTES[i]).append("wdhm".charAt(i));
                    minutes %= MINUTES[i];
                }
            }
            return text.length() == 0 ? "0m" : text.toString();
        }
    }
}
