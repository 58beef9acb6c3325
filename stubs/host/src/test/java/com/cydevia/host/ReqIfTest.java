package com.cydevia.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.platform.jobs.IJob;
import com.cydevia.synchronizer.proxy.configuration.FieldMapping;
import com.cydevia.synchronizer.proxy.configuration.MappingConfiguration;
import com.cydevia.synchronizer.proxy.configuration.MappingGroup;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;
import com.cydevia.synchronizer.proxy.configuration.ValueMapping;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;
import com.cydevia.synchronizer.proxy.reqif.IReqIfExchangeService;
import com.cydevia.synchronizer.proxy.reqif.ReqIfVersion;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfDocument;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfFile;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfSpecification;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The ReqIF exchange jobs run by the host program, on ReqIF/RIF files placed in the repository folder of the data
 * folder and a document of the tracker stand-in.
 */
class ReqIfTest {

    static final String EMPTY_DOCUMENT = "{\"documents\": [{\"name\": \"Spec\", \"structure\": []}]}";

    @TempDir
    File data;

    Host host;

    IReqIfExchangeService service;

    void start(String tracker) throws Exception {
        new File(data, "tracker").mkdirs();
        Files.writeString(new File(data, "tracker/P.json").toPath(), tracker);
        host = Host.start(0, data);
        service = host.getInjector().getInstance(IReqIfExchangeService.class);
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    /**
     * Places a file where project P keeps its ReqIF files. Each test uses its own file names: loaded ReqIF models are
     * cached in the JVM by repository path and revision, and a placed file always has revision 0.
     */
    void place(String name, byte[] content) throws Exception {
        File file = new File(data, "repository/projects/P/.cydevia/reqif/documents/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    static byte[] specReqif() throws Exception {
        return ReqIfTest.class.getResourceAsStream("/reqif/spec.reqif").readAllBytes();
    }

    /** spec.reqif with the image it embeds, files/logo.png. */
    static byte[] specReqifz() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("spec.reqif"));
            out.write(specReqif());
            out.putNextEntry(new ZipEntry("files/logo.png"));
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        return zip.toByteArray();
    }

    static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), "UTF-8"));
            }
        }
        return entries;
    }

    /** A mapping group; a field is "cydeviaField=reqIfAttribute" with optional ":cydeviaValue=reqIfValue,..." */
    static MappingGroup group(String cydeviaType, String reqIfType, MappingGroup.Direction direction, String... fields) {
        List<FieldMapping> fieldMappings = new ArrayList<>();
        for (String field : fields) {
            String[] parts = field.split(":");
            FieldMapping mapping = new FieldMapping(parts[0].split("=")[1], parts[0].split("=")[0]);
            for (int i = 1; i < parts.length; i++) {
                mapping.getValueMappings().add(new ValueMapping(parts[i].split("=")[0], parts[i].split("=")[1]));
            }
            fieldMappings.add(mapping);
        }
        return new MappingGroup(cydeviaType, reqIfType, direction, fieldMappings);
    }

    static SpecificationConfiguration configuration(String file, String document, String specificationId, MappingGroup... groups) {
        SpecificationConfiguration configuration = new SpecificationConfiguration();
        CydeviaProxyConfiguration cydevia = new CydeviaProxyConfiguration();
        cydevia.setProject("P");
        cydevia.setSpace("_default");
        cydevia.setDocument("Spec");
        cydevia.setUseCurrentUser(true);
        configuration.setCydeviaConfiguration(cydevia);
        ReqIfConfiguration reqIf = new ReqIfConfiguration(file, document, specificationId);
        reqIf.setProject("P");
        configuration.setReqIfConfiguration(reqIf);
        configuration.setMappingConfiguration(new MappingConfiguration(List.of(groups)));
        return configuration;
    }

    static SpecificationConfiguration importConfiguration(String file) {
        MappingGroup.Direction in = MappingGroup.Direction.IMPORT;
        return configuration(file, "spec.reqif", "_s-1",
                group("requirement", "_t-req", in, "title=_a-title", "description=_a-text", "priority=_a-prio:high=_v-high:low=_v-low",
                        "linkedWorkItems=relations:relates_to=_rt-relates"),
                group("heading", "_t-req_no_text", in, "title=_a-title"));
    }

    String overview(String file) {
        ReqIfFile reqIfFile = service.loadReqIfFile("P", file);
        StringBuilder result = new StringBuilder();
        for (ReqIfDocument document : reqIfFile.getDocuments()) {
            result.append(document.getName()).append(' ').append(document.getVersion());
            for (ReqIfSpecification specification : document.getSpecifications()) {
                result.append(' ').append(specification.getId()).append(' ').append(specification.getName()).append(' ')
                        .append(specification.getObjectCount()).append('/').append(specification.getToCreateCount()).append('/')
                        .append(specification.getToUpdateCount());
            }
        }
        return result.toString();
    }

    /** The work items of project P by title. */
    Map<String, JsonNode> workItems() throws Exception {
        Map<String, JsonNode> items = new HashMap<>();
        for (JsonNode item : new ObjectMapper().readTree(new File(data, "tracker/P.json")).get("workItems")) {
            items.put(item.path("title").asText(), item);
        }
        return items;
    }

    IJob runImport(String file) throws Exception {
        IJob job = host.getJobService().awaitJob(service.startImport(importConfiguration(file), "P"), 60);
        assertTrue(job.getStatus().isOK() && !job.getLog().contains("ERROR"), job.getLog());
        return job;
    }

    @Test
    void overviewListsTheSpecificationsOfAReqifAndAReqifzFile() throws Exception {
        start(EMPTY_DOCUMENT);
        place("overview.reqif", specReqif());
        place("overview.reqifz", specReqifz());
        assertEquals("overview.reqif ReqIF _s-1 Spec 3/3/0", overview("overview.reqif"));
        assertEquals("spec.reqif ReqIF _s-1 Spec 3/3/0", overview("overview.reqifz"));
    }

    @ParameterizedTest
    @CsvSource({"new.reqif, reqif", "new.rif, rif12", "old.rif, rif11a"})
    void documentIsPreparedFromAMapping(String file, ReqIfVersion version) throws Exception {
        start(EMPTY_DOCUMENT);
        SpecificationConfiguration configuration = configuration(file, file, null, group("requirement", "CREATE-TYPE-FOR-requirement",
                MappingGroup.Direction.EXPORT, "title=CREATE-ATTRIBUTE-FOR-title", "description=CREATE-ATTRIBUTE-FOR-description",
                "priority=CREATE-ATTRIBUTE-FOR-priority:high=CREATE-VALUE-FOR-high"));
        service.prepareReqIfFile("P", "Prepared", configuration, version);

        String specificationId = configuration.getReqIfConfiguration().getSpecificationId();
        assertEquals(file + " " + version + " " + specificationId + " Prepared 0/0/0", overview(file));
        MappingGroup group = configuration.getMappingConfiguration().getMappingGroups().iterator().next();
        StringBuilder placeholders = new StringBuilder(group.getReqIfType());
        for (FieldMapping mapping : group.getFieldMappings()) {
            placeholders.append(mapping.getReqIfAttribute());
            mapping.getValueMappings().forEach(value -> placeholders.append(value.getReqIfValue()));
        }
        assertFalse(placeholders.toString().contains("CREATE-") || placeholders.toString().contains("null"), placeholders.toString());
    }

    @Test
    void specificationIsImportedIntoADocument() throws Exception {
        start(EMPTY_DOCUMENT);
        place("import.reqifz", specReqifz());
        runImport("import.reqifz");

        Map<String, JsonNode> items = workItems();
        JsonNode intro = items.get("Intro");
        JsonNode login = items.get("Login");
        JsonNode logout = items.get("Logout");
        assertEquals("heading requirement requirement", intro.get("type").asText() + " " + login.get("type").asText() + " "
                + logout.get("type").asText());
        assertEquals("high low", login.get("priority").asText() + " " + logout.get("priority").asText());
        assertEquals("<b>Users</b> log in", login.get("description").asText());
        assertEquals("logo.png", logout.get("attachments").get(0).get("fileName").asText());
        assertEquals("See <img src=\"workitemimg:" + logout.get("attachments").get(0).get("id").asText() + "\" style=\"width:2px;height:2px\">",
                logout.get("description").asText());
        assertEquals("relates_to P/" + login.get("id").asText(), logout.get("linkedWorkItems").get(0).get("role").asText() + " "
                + logout.get("linkedWorkItems").get(0).get("item").asText());
        JsonNode structure = new ObjectMapper().readTree(new File(data, "tracker/P.json")).get("documents").get(0).get("structure");
        assertEquals("P/" + intro.get("id").asText() + " P/" + login.get("id").asText() + " P/" + logout.get("id").asText(),
                structure.get(0).get("item").asText() + " " + structure.get(0).get("children").get(0).get("item").asText() + " "
                        + structure.get(0).get("children").get(1).get("item").asText());
    }

    @Test
    void changesAreExportedBackToTheFileAndDownloaded() throws Exception {
        start(EMPTY_DOCUMENT);
        place("export.reqifz", specReqifz());
        runImport("export.reqifz");
        host.stop();
        File tracker = new File(data, "tracker/P.json");
        Files.writeString(tracker.toPath(), Files.readString(tracker.toPath()).replace("\"Login\"", "\"Login by mail\""));
        host = Host.start(0, data);
        service = host.getInjector().getInstance(IReqIfExchangeService.class);

        SpecificationConfiguration configuration = importConfiguration("export.reqifz");
        for (MappingGroup group : configuration.getMappingConfiguration().getMappingGroups()) {
            group.setDirection(MappingGroup.Direction.EXPORT);
        }
        IJob job = host.getJobService().awaitJob(service.startExport(configuration, "P"), 60);
        assertTrue(job.getStatus().isOK() && job.getLog().contains("XML schema of the document is valid"), job.getLog());

        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(host.getBaseUrl() + "/synchronizer/reqif/jobs/" + job.getId() + "/exportResult")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        assertEquals("attachment; filename=\"export.reqifz\"", response.headers().firstValue("Content-disposition").get());
        Map<String, String> entries = unzip(response.body());
        String spec = entries.get("spec.reqif");
        assertTrue(entries.containsKey("files/logo.png") && spec.contains("THE-VALUE=\"Login by mail\"") && spec.contains("urn:test")
                && spec.contains("data=\"files/logo.png\""), spec);
        assertEquals(404, HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(host.getBaseUrl() + "/synchronizer/reqif/jobs/nojob/exportResult")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void syncPairWritesADocumentIntoAReqIfFile() throws Exception {
        start("{\"documents\": [{\"name\": \"Spec\", \"structure\": [{\"item\": \"P-1\", \"children\": [{\"item\": \"P-2\"}]}]}],"
                + " \"workItems\": [{\"id\": \"P-1\", \"type\": \"heading\", \"title\": \"Backup\", \"document\": \"_default/Spec\"},"
                + " {\"id\": \"P-2\", \"type\": \"requirement\", \"title\": \"Nightly\", \"priority\": \"low\", \"description\": \"<i>at 2</i>\","
                + " \"document\": \"_default/Spec\"}]}");
        place("sync.reqif", specReqif());
        HostTest rest = new HostTest();
        rest.host = host;
        String pair = "{\"id\": \"reqif\", \"newItemDirection\": \"LEFT_TO_RIGHT\","
                + " \"left\": {\"proxyType\": \"CydeviaProxyConfiguration\", \"space\": \"_default\", \"document\": \"Spec\", \"useCurrentUser\": true},"
                + " \"right\": {\"proxyType\": \"ReqIfConfiguration\", \"fileName\": \"sync.reqif\", \"documentName\": \"sync.reqif\", \"specificationId\": \"_s-1\"},"
                + " \"mapping\": {\"hierarchyDirection\": \"LEFT_TO_RIGHT\", \"defaultMappingGroup\": {\"fieldMappings\": ["
                + "  {\"left\": \"type\", \"right\": \"type\", \"direction\": \"LEFT_TO_RIGHT\", \"valueMappings\": ["
                + "   {\"left\": \"requirement\", \"right\": \"_t-req\"}, {\"left\": \"heading\", \"right\": \"_t-req_no_text\"}]}]},"
                + "  \"fieldMappingGroups\": [{\"leftType\": \"requirement\", \"rightType\": \"_t-req\", \"fieldMappings\": ["
                + "   {\"left\": \"title\", \"right\": \"_a-title\", \"direction\": \"LEFT_TO_RIGHT\"},"
                + "   {\"left\": \"description\", \"right\": \"_a-text\", \"direction\": \"LEFT_TO_RIGHT\"},"
                + "   {\"left\": \"priority\", \"right\": \"_a-prio\", \"direction\": \"LEFT_TO_RIGHT\", \"valueMappings\": [{\"left\": \"low\", \"right\": \"_v-low\"}]}]},"
                + "  {\"leftType\": \"heading\", \"rightType\": \"_t-req_no_text\", \"fieldMappings\": ["
                + "   {\"left\": \"title\", \"right\": \"_a-title\", \"direction\": \"LEFT_TO_RIGHT\"}]}]}}";
        assertEquals("204 ", rest.call("POST", "/projects/P/sync_pairs", pair));
        IJob job = rest.execute("reqif");
        assertTrue(job.getStatus().isOK() && job.getLog().contains("Total items created:\t2"), job.getLog());

        String spec = Files.readString(new File(data, "repository/projects/P/.cydevia/reqif/documents/sync.reqif").toPath());
        assertTrue(spec.contains("THE-VALUE=\"Backup\"") && spec.contains("THE-VALUE=\"Nightly\"") && spec.contains("<xhtml:i>at 2</xhtml:i>")
                && spec.contains("_v-low"), spec);
        assertEquals("sync.reqif ReqIF _s-1 Spec 5/3/2", overview("sync.reqif"));
    }
}
