/*
 * Stand-in of the Cydevia platform: keeps the tracker in the tracker folder, one JSON file
 * "<project id>.json" per project (format in the README, "Tracker data (stand-in)"). The files are
 * read at start; after each committed transaction the changed projects are written.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule.IStructureNode;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTimeFactory;
import com.cydevia.core.util.types.duration.Fraction;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory.EnumType;
import com.cydevia.subterra.base.data.model.TypeFactory.ListType;
import com.cydevia.subterra.base.data.model.TypeFactory.PrimitiveType;
import com.cydevia.subterra.base.data.model.TypeFactory.ReferenceType;
import com.cydevia.subterra.base.data.model.TypeFactory.StructType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

final class TrackerFiles {

    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private static final IType STRING = Tracker.type("string");

    private final Tracker tracker;

    private final File folder;

    /** Per project: the file without documents and work items, written back as read. */
    private final Map<Project, ObjectNode> settings = new HashMap<>();

    /** Per project: the content last read or written. */
    private final Map<Project, String> written = new HashMap<>();

    TrackerFiles(Tracker tracker, File folder) {
        this.tracker = tracker;
        this.folder = folder;
    }

    private interface OptionReader {
        void read(String id, String name, Map<String, String> properties);
    }

    /** Options are written as "id" or as {"id": ..., "name": ..., other properties}. */
    private static void readOptions(JsonNode options, OptionReader reader) {
        for (JsonNode option : options) {
            Map<String, String> properties = new HashMap<>();
            option.fields().forEachRemaining(field -> properties.put(field.getKey(), field.getValue().asText()));
            String id = option.isTextual() ? option.asText() : properties.remove("id");
            String name = properties.remove("name");
            reader.read(id, name == null ? id : name, properties);
        }
    }

    void load() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        Map<Project, JsonNode> contents = new LinkedHashMap<>();
        for (File file : files == null ? new File[0] : files) {
            Project project = new Project(tracker, file.getName().replaceFirst("\\.json$", ""), true);
            try {
                ObjectNode content = (ObjectNode) JSON.readTree(file);
                contents.put(project, content.deepCopy());
                settings.put(project, content.remove(List.of("documents", "workItems")));
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Can't read tracker file " + file, e);
            }
            readSettings(project, settings.get(project));
            for (JsonNode item : contents.get(project).path("workItems")) {
                String id = item.path("id").asText();
                project.items.put(id, new WorkItem(project, id));
                project.lastId = Math.max(project.lastId, Integer.parseInt("0" + id.replaceAll("^.*\\D", "")));
            }
            tracker.projects.put(project.getId(), project);
        }
        // work items and documents refer to each other and to items of other projects
        contents.forEach((project, content) -> {
            content.path("documents").forEach(document -> readDocument(project, document));
            content.path("workItems").forEach(item -> readWorkItem(project, item));
            written.put(project, toJson(project));
        });
    }

    private void readSettings(Project project, JsonNode content) {
        for (String enumeration : Tracker.DEFAULT_ENUMS.split(";")) {
            String[] idAndOptions = enumeration.split(":");
            if (!content.path("enums").has(idAndOptions[0])) {
                Arrays.stream(idAndOptions[1].split(","))
                        .forEach(id -> project.enumeration(idAndOptions[0]).add(id, id, Map.of()));
            }
        }
        content.path("enums").fields().forEachRemaining(enumeration -> readOptions(enumeration.getValue(),
                (id, name, properties) -> project.enumeration(enumeration.getKey()).add(id, name, properties)));
        readOptions(content.path("categories"),
                (id, name, properties) -> project.categories.put(id, new Named("Category", id, name)));
        readOptions(content.path("timePoints"),
                (id, name, properties) -> project.timePoints.put(id, new Named("TimePoint", id, name)));
        readOptions(content.path("testRuns"), (id, name, properties) -> project.testRuns.put(id, new Project.TestRun(name,
                (IStatusOpt) project.enumeration("test-result").wrapOption(properties.get("status")), false)));
        content.path("customFields").fields().forEachRemaining(ofType -> ofType.getValue().fields()
                .forEachRemaining(field -> project.customFields.computeIfAbsent(ofType.getKey(), t -> new ArrayList<>())
                        .add(new Project.CustomField(field.getKey(),
                                field.getValue().path("name").asText(field.getKey()),
                                Tracker.type(field.getValue().isTextual() ? field.getValue().asText()
                                        : field.getValue().path("type").asText())))));
    }

    private void readDocument(Project project, JsonNode content) {
        Module document = new Module(project, content.path("space").asText("_default"), content.path("name").asText());
        document.type = content.path("type").asText(null);
        document.homePage = content.has("homePage") ? Text.html(content.get("homePage").asText()) : null;
        if (content.has("headingType")) {
            document.headingType = (ITypeOpt) project.enumeration("type").wrapOption(content.get("headingType").asText());
        }
        if (content.has("structureRole")) {
            document.structureRole = (ILinkRoleOpt) project.enumeration("link-role")
                    .wrapOption(content.get("structureRole").asText());
        }
        if (content.has("allowedTypes")) {
            content.get("allowedTypes").forEach(type -> document.allowedTypes.add(project.getWorkItemTypeEnum().wrapOption(type.asText())));
        } else {
            document.allowedTypes.addAll(project.getWorkItemTypeEnum().getAllOptions());
        }
        content.path("layouts").forEach(layout -> document.layouts.add((Struct) decode(project, Tracker.type("struct:Layout"), layout)));
        content.path("attachments").fields().forEachRemaining(
                attachment -> document.attachments.put(attachment.getKey(), Base64.getDecoder().decode(attachment.getValue().asText())));
        readNodes(project, document.root, content.path("structure"));
        project.modules.put(document.path(), document);
    }

    private void readNodes(Project project, Module.Node parent, JsonNode nodes) {
        for (JsonNode content : nodes) {
            Module.Node node = new Module.Node(workItem(project, content.path("item").asText()));
            parent.addChild(node);
            readNodes(project, node, content.path("children"));
        }
    }

    private void readWorkItem(Project project, JsonNode content) {
        WorkItem item = project.items.get(content.path("id").asText());
        String type = content.path("type").asText(null);
        content.fields().forEachRemaining(field -> {
            if (field.getKey().equals("document")) {
                item.home = project.modules.get(field.getValue().asText());
            } else if (!field.getKey().equals("id")) {
                IType fieldType = project.fieldType(type, field.getKey());
                item.setValue(field.getKey(), decode(project, fieldType == null ? STRING : fieldType, field.getValue()));
            }
        });
    }

    /** @param reference "id" in the project or "project/id" */
    private WorkItem workItem(Project project, String reference) {
        int slash = reference.indexOf('/');
        return (WorkItem) (slash < 0 ? project : tracker.project(reference.substring(0, slash)))
                .getWorkItem(reference.substring(slash + 1));
    }

    private Object decode(Project project, IType type, JsonNode content) {
        if (content.isNull()) {
            return null;
        } else if (type instanceof ListType) {
            List<Object> list = new ArrayList<>();
            content.forEach(element -> list.add(decode(project, ((ListType) type).getItemType(), element)));
            return list;
        } else if (type instanceof EnumType) {
            return project.enumeration(((EnumType) type).enumId()).wrapOption(content.asText());
        } else if (type instanceof ReferenceType || type instanceof StructType) {
            String kind = type instanceof ReferenceType ? ((ReferenceType) type).getPrototype()
                    : ((StructType) type).getStructTypeId();
            switch (kind) {
                case "User": return tracker.getTrackerUser(content.asText());
                case "Category": return project.getCategory(content.asText());
                case "TimePoint": return project.getTimePoint(content.asText());
                case "WorkItem": return workItem(project, content.asText());
                default:
            }
            Struct struct = new Struct(kind);
            Map<String, IType> fields = Tracker.PROTOTYPES.getOrDefault(kind, Map.of());
            content.fields().forEachRemaining(field -> struct.put(field.getKey(),
                    decode(project, fields.getOrDefault(field.getKey(), STRING), field.getValue())));
            return struct;
        }
        String text = content.asText();
        String typeName = ((PrimitiveType) type).getTypeName();
        switch (typeName.substring(typeName.lastIndexOf('.') + 1)) {
            case "Text": return "html".equals(((PrimitiveType) type).getSubtype()) ? Text.html(text) : Text.plain(text);
            case "Date": return Date.from(Instant.parse(text));
            case "DateOnly": return new DateOnly(Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant()));
            case "DurationTime": return DurationTimeFactory.durationTime(new Fraction(0), new Fraction(0)).parseDuration(text);
            case "Integer": return content.asInt();
            case "Float": return (float) content.asDouble();
            case "Boolean": return content.asBoolean();
            case "[B": return Base64.getDecoder().decode(text);
            default: return text;
        }
    }

    private static JsonNode encode(Object value) {
        if (value == null) {
            return NullNode.instance;
        } else if (value instanceof Collection) {
            ArrayNode list = JSON.createArrayNode();
            ((Collection<?>) value).forEach(element -> list.add(encode(element)));
            return list;
        } else if (value instanceof Struct) {
            ObjectNode struct = JSON.createObjectNode();
            ((Struct) value).forEach((key, field) -> struct.set(key, encode(field)));
            return struct;
        } else if (value instanceof WorkItem) {
            return new TextNode(((WorkItem) value).getUri());
        } else if (value instanceof IEnumOption) {
            return new TextNode(((IEnumOption) value).getId());
        } else if (value instanceof IUniqueObject) {
            return new TextNode(((IUniqueObject) value).getId());
        } else if (value instanceof Text) {
            return new TextNode(((Text) value).getContent());
        } else if (value instanceof Date) {
            return new TextNode(((Date) value).toInstant().toString());
        } else if (value instanceof DateOnly) {
            return new TextNode(LocalDate.ofInstant(((DateOnly) value).getDate().toInstant(), ZoneId.systemDefault()).toString());
        } else if (value instanceof byte[]) {
            return new TextNode(Base64.getEncoder().encodeToString((byte[]) value));
        } else if (value instanceof Number || value instanceof Boolean) {
            return JSON.valueToTree(value);
        }
        return new TextNode(value.toString());
    }

    private String toJson(Project project) {
        ObjectNode content = settings.get(project).deepCopy();
        ArrayNode documents = content.putArray("documents");
        for (Module document : project.modules.values()) {
            ObjectNode node = documents.addObject().put("space", document.space).put("name", document.getModuleName());
            if (document.type != null) {
                node.put("type", document.type);
            }
            if (document.homePage != null) {
                node.put("homePage", document.homePage.getContent());
            }
            node.set("headingType", encode(document.headingType));
            node.set("structureRole", encode(document.structureRole));
            node.set("allowedTypes", encode(document.allowedTypes));
            node.set("layouts", encode(document.layouts));
            ObjectNode attachments = node.putObject("attachments");
            document.attachments.forEach((name, data) -> attachments.set(name, encode(data)));
            node.set("structure", encodeNodes(document.root));
        }
        ArrayNode items = content.putArray("workItems");
        for (WorkItem item : project.items.values()) {
            ObjectNode node = items.addObject().put("id", item.getId());
            item.values.forEach((key, value) -> {
                if (!(value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                    node.set(key, encode(value));
                }
            });
            if (item.home != null) {
                node.put("document", item.home.path());
            }
        }
        try {
            return JSON.writeValueAsString(content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ArrayNode encodeNodes(Module.Node parent) {
        ArrayNode nodes = JSON.createArrayNode();
        for (IStructureNode child : parent.getChildren()) {
            ObjectNode node = nodes.addObject().set("item", encode(child.getWorkItem()));
            if (!child.getChildren().isEmpty()) {
                node.set("children", encodeNodes((Module.Node) child));
            }
        }
        return nodes;
    }

    /** Writes the projects changed since they were last read or written. */
    synchronized void write() {
        for (Project project : tracker.projects.values()) {
            try {
                String json = toJson(project);
                if (!json.equals(written.get(project))) {
                    folder.mkdirs();
                    Files.writeString(new File(folder, project.getId() + ".json").toPath(), json);
                    written.put(project, json);
                }
            } catch (IOException | RuntimeException e) {
                Logger.getLogger(TrackerFiles.class).error("Can't write the tracker file of project " + project, e);
            }
        }
    }
}
