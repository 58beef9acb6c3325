/*
 * Tests reading and writing of ReqIF 1.0, RIF 1.2 and RIF 1.1a files through DocumentLoader and
 * the three version proxies, with each fixture held in memory by Content. A test loads a resource
 * from the files folder, builds a proxy of the wanted version with proxy(), and reads items
 * through items(), which asks getScopeItems for the fields in KEYS and keys the result by id.
 * Tests that write call update or delete, then close the proxy, and only afterwards inspect
 * content.data or read the bytes again with a fresh proxy. The checks expect the written bytes in
 * the same Content, whose revision counts the writes.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.synchronizer.IConnectionMap;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.ItemKey;
import com.cydevia.synchronizer.model.OptionFieldDefinition;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.ole.OLETranslator;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.reqif.IReqIfContentAccessor;
import com.cydevia.synchronizer.proxy.reqif.ReqIfVersion;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandler;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.PackageHandlerFactory;
import com.cydevia.synchronizer.proxy.reqif.internal.reqif.ReqIFProxy;
import com.cydevia.synchronizer.proxy.reqif.internal.rif11a.Rif11aProxy;
import com.cydevia.synchronizer.proxy.reqif.internal.rif12.RifProxy;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfDocument;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfSpecification;
import com.cydevia.synchronizer.spi.Log4jLoggerAdapter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * ReqIF 1.0, RIF 1.2 and RIF 1.1a files read through the DocumentLoader and the proxies with their wrappers.
 */
class ReqIfFilesTest {

    /**
     * One logger is shared by every loader, package handler, translator and proxy the tests build.
     */
    static final ILogger LOG = new Log4jLoggerAdapter(Logger.getLogger(ReqIfFilesTest.class));

    /**
     * items() asks for exactly these keys, so a value a test checks must be listed here; _a-due,
     * for example, is expected to be set only in the RIF 1.1a case.
     */
    static final List<String> KEYS = List.of("type", "hierarchy", "_a-title", "_a-prio", "_a-text", "_a-due");

    /** A stored file held in memory; each update is a new revision. */
    static class Content implements IReqIfContentAccessor {
        /**
         * The resource name is also used as both names of the configuration, as the file name
         * given to the package handler, and inside the content location.
         */
        final String name;
        /**
         * Holds the current bytes and is replaced on each update; tests also overwrite it directly
         * to alter a fixture before a proxy reads it.
         */
        byte[] data;
        /**
         * Starts at 0 and grows by one per update, so after a single write getContentRevision
         * gives "1".
         */
        int revision;

        Content(String name) throws Exception {
            this.name = name;
            // The fixture is read from the test classpath once; every later read is served from
            // memory.
            data = IOUtils.toByteArray(ReqIfFilesTest.class.getResourceAsStream("/files/" + name));
        }

        public InputStream getContent() {
            // A fresh stream on each call, so the content can be read any number of times, each
            // time from the start.
            return new ByteArrayInputStream(data);
        }

        public void updateContent(InputStream newContent) {
            try {
                // A read failure is rethrown unchecked before revision is incremented, so on
                // failure neither data nor revision changes.
                data = IOUtils.toByteArray(newContent);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            revision++;
        }

        public String getContentRevision() {
            return String.valueOf(revision);
        }

        public String getContentLocation() {
            // Adds the identity hash of this instance, so two Content objects of the same name
            // normally report different locations.
            return "memory/" + name + System.identityHashCode(this);
        }
    }

    /**
     * Builds a proxy of the given version over the content, with _s-1 as the specification; the
     * package handler is chosen by PackageHandlerFactory from the file name.
     */
    static AbstractReqIfProxy<?, ?, ?> proxy(Content content, ReqIfVersion version) throws Exception {
        ReqIfConfiguration configuration = new ReqIfConfiguration(content.name, content.name, "_s-1");
        IPackageHandler handler = new PackageHandlerFactory().newPackageHandler(content.name, content, LOG);
        OLETranslator ole = new OLETranslator(LOG);
        // Any version other than reqif and rif12 falls to Rif11aProxy; note that ReqIFProxy takes
        // the logger before the translator, while the two RIF proxies take it after.
        return switch (version) {
            case reqif -> new ReqIFProxy(configuration, handler, LOG, ole);
            case rif12 -> new RifProxy(configuration, handler, ole, LOG);
            default -> new Rif11aProxy(configuration, handler, ole, LOG);
        };
    }

    static Map<String, TransferItem> items(AbstractReqIfProxy<?, ?, ?> proxy) {
        Map<String, TransferItem> items = new HashMap<>();
        // Items are keyed by id, so a later item with an id already present would replace the
        // earlier one.
        proxy.getScopeItems(KEYS).forEach(item -> items.put(item.getId(), item));
        return items;
    }

    /**
     * The last column is the expected due date; an empty unquoted CSV value reaches the test as
     * null, so the first two rows expect no due date.
     */
    @ParameterizedTest
    @CsvSource({"spec.reqif, ReqIF,", "spec12.rif, RIF 1.2,", "spec11a.rif, RIF 1.1a, 2024-05-01"})
    void readsSpecificationsObjectsEnumerationsAndXhtml(String file, String version, String due) throws Exception {
        Content content = new Content(file);
        // Every method of this reflective proxy returns null; with it the loader is expected to
        // report both objects as to create and none as to update.
        IConnectionMap noConnections = (IConnectionMap) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IConnectionMap.class}, (object, method, arguments) -> null);
        ReqIfDocument document = new DocumentLoader(file, content, noConnections, new PackageHandlerFactory(), LOG)
                .loadReqIfFile().getDocuments().iterator().next();
        assertEquals(version, document.getVersion().getLabel());
        ReqIfSpecification specification = document.getSpecifications().iterator().next();
        // The joined string reads as id _s-1, name Spec, 2 objects, 2 to create and 0 to update.
        assertEquals("_s-1 Spec 2 2 0", specification.getId() + " " + specification.getName() + " " + specification.getObjectCount()
                + " " + specification.getToCreateCount() + " " + specification.getToUpdateCount());

        // The proxy class follows the version the loader detected, not the CSV column.
        AbstractReqIfProxy<?, ?, ?> proxy = proxy(content, document.getVersion());
        // The cast expects _a-prio to be an option field, and get() throws if the type _t-req does
        // not define it.
        OptionFieldDefinition priority = (OptionFieldDefinition) proxy.getDefinedFields("_t-req").stream()
                .filter(field -> field.getKey().equals("_a-prio")).findFirst().get();
        // Options are compared as a set of "id name" strings, so their order is not checked.
        assertEquals(Set.of("_v-high High", "_v-low Low"),
                priority.getAvailableOptions().stream().map(o -> o.getId() + " " + o.getName()).collect(Collectors.toSet()));
        Map<String, TransferItem> items = items(proxy);
        TransferItem intro = items.get("_o-1");
        // The priority is expected as the option id _v-high rather than its label, and the XHTML
        // text as the markup string "<b>Bold</b> text".
        assertEquals("_t-req Intro _v-high <b>Bold</b> text", intro.getType() + " " + intro.getValue("_a-title") + " "
                + intro.getValue("_a-prio") + " " + intro.getValue("_a-text"));
        // No parent and position 0: the first node at the root of the specification.
        assertEquals(new Hierarchy(null, 0), intro.getHierarchy());
        // The date is compared as yyyy-MM-dd text, formatted in the default time zone of the JVM.
        assertEquals(due, intro.getValue("_a-due") == null ? null : new SimpleDateFormat("yyyy-MM-dd").format((Date) intro.getValue("_a-due")));
        TransferItem detail = items.get("_o-2");
        assertEquals("_t-req_no_text Detail _v-low", detail.getType() + " " + detail.getValue("_a-title") + " " + detail.getValue("_a-prio"));
        // _o-2 is expected as the first child of _o-1.
        assertEquals(new Hierarchy("_o-1", 0), detail.getHierarchy());
        proxy.close();
    }

    @Test
    void archiveThatDoesNotExistYetHasNoDocuments() {
        // One reflective object implements both interfaces and answers every call with null, so it
        // serves as both the content accessor and the connection map; an archive whose content is
        // null is expected to yield no documents.
        Object nothing = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IConnectionMap.class, IReqIfContentAccessor.class}, (object, method, arguments) -> null);
        assertTrue(new DocumentLoader("new.reqifz", (IReqIfContentAccessor) nothing, (IConnectionMap) nothing, new PackageHandlerFactory(), LOG)
                .loadReqIfFile().getDocuments().isEmpty());
    }

    @Test
    void reqIfWrittenBackIsReadWithTheSameContent() throws Exception {
        Content content = new Content("spec.reqif");
        // The reference items come from a separate proxy over the unmodified bytes.
        Map<String, TransferItem> before = items(proxy(content, ReqIfVersion.reqif));
        AbstractReqIfProxy<?, ?, ?> proxy = proxy(content, ReqIfVersion.reqif);
        // The change carries only a new title, so every other value of _o-2 should survive the
        // write.
        TransferItem change = new TransferItem("_o-2");
        change.put("_a-title", "Details");
        // update gives one result per item, in order; the only one here must carry no error.
        assertFalse(proxy.update(List.of(change)).get(0).hasError());
        // The written bytes are checked only after close.
        proxy.close();

        // Exactly one write is expected for the single update.
        assertEquals(1, content.revision);
        // An element of a foreign namespace in the fixture must be kept in the written XML.
        assertTrue(new String(content.data, StandardCharsets.UTF_8).contains("<x:NOTE xmlns:x=\"urn:test\">kept</x:NOTE>"));
        Map<String, TransferItem> after = items(proxy(content, ReqIfVersion.reqif));
        // The untouched object must read back equal to its state before the write.
        assertEquals(before.get("_o-1"), after.get("_o-1"));
        // The same title change is applied to the old copy, so the comparison passes only if
        // nothing else of _o-2 changed.
        before.get("_o-2").put("_a-title", "Details");
        assertEquals(before.get("_o-2"), after.get("_o-2"));
    }

    @Test
    void deletionReportsMissingObjectsAndTakesTheRelationsAlong() throws Exception {
        Content content = new Content("spec.reqif");
        AbstractReqIfProxy<?, ?, ?> proxy = proxy(content, ReqIfVersion.reqif);
        // _o-9 is not in the file: the results follow the order of the ids, so the first is
        // expected to fail and the second, for _o-2, to succeed.
        List<UpdateResult> results = proxy.delete(List.of("_o-9", "_o-2"));
        assertEquals("true false", results.get(0).hasError() + " " + results.get(1).hasError());
        proxy.close();

        String written = new String(content.data, StandardCharsets.UTF_8);
        // The written text is passed as the message, so a failure shows what was left.
        assertTrue(written.contains("_o-1") && !written.contains("_o-2"), written);
    }

    @ParameterizedTest
    @CsvSource({"spec.reqif, reqif", "spec12.rif, rif12", "spec11a.rif, rif11a"})
    void deletionLeavesNoReferenceToTheObjectBehind(String file, ReqIfVersion version) throws Exception {
        Content content = new Content(file);
        // String.replace changes every occurrence of a marker and leaves the text as it is when
        // the marker is absent, so each marker below must appear in the fixture exactly as written
        // for the added references to exist.
        String text = new String(content.data, StandardCharsets.UTF_8);
        // _o-2 gets a relation from _o-1, a second node in its specification and one in another specification;
        // the RIF files also get a relation group without a relation type.
        content.data = (version == ReqIfVersion.reqif ? text
                .replace("</SPEC-RELATIONS>", "<SPEC-RELATION IDENTIFIER=\"_r-2\"><SOURCE><SPEC-OBJECT-REF>_o-1</SPEC-OBJECT-REF></SOURCE>"
                        + "<TARGET><SPEC-OBJECT-REF>_o-2</SPEC-OBJECT-REF></TARGET><TYPE><SPEC-RELATION-TYPE-REF>_rt-1</SPEC-RELATION-TYPE-REF></TYPE>"
                        + "</SPEC-RELATION></SPEC-RELATIONS>")
                .replace("</CHILDREN></SPECIFICATION>", "<SPEC-HIERARCHY IDENTIFIER=\"_h-3\"><OBJECT><SPEC-OBJECT-REF>_o-2</SPEC-OBJECT-REF></OBJECT>"
                        + "</SPEC-HIERARCHY></CHILDREN></SPECIFICATION><SPECIFICATION IDENTIFIER=\"_s-2\"><TYPE><SPECIFICATION-TYPE-REF>_t-spec"
                        + "</SPECIFICATION-TYPE-REF></TYPE><CHILDREN><SPEC-HIERARCHY IDENTIFIER=\"_h-4\"><OBJECT><SPEC-OBJECT-REF>_o-2</SPEC-OBJECT-REF>"
                        + "</OBJECT></SPEC-HIERARCHY></CHILDREN></SPECIFICATION>")
                : text
                .replace("</SPEC-TYPES>", "<SPEC-TYPE><IDENTIFIER>_rt-1</IDENTIFIER><LONG-NAME>refines</LONG-NAME></SPEC-TYPE></SPEC-TYPES>")
                .replace("<SPEC-GROUPS>", "<SPEC-RELATIONS>" + rifRelation("_sr-1", "_o-2", "_o-1") + rifRelation("_sr-2", "_o-1", "_o-2")
                        + "</SPEC-RELATIONS><SPEC-GROUPS>")
                .replace("</SPEC-OBJECTS></SPEC-GROUP>", "</SPEC-OBJECTS><RELATION-GROUPS><RELATION-GROUP><IDENTIFIER>_rg-0</IDENTIFIER>"
                        + "</RELATION-GROUP><RELATION-GROUP><IDENTIFIER>_rg-1</IDENTIFIER><RELATION-TYPE><SPEC-TYPE-REF>_rt-1</SPEC-TYPE-REF>"
                        + "</RELATION-TYPE><SPEC-RELATIONS><SPEC-RELATION-REF>_sr-1</SPEC-RELATION-REF><SPEC-RELATION-REF>_sr-2</SPEC-RELATION-REF>"
                        + "</SPEC-RELATIONS></RELATION-GROUP></RELATION-GROUPS></SPEC-GROUP>")
                .replace("</CHILDREN></SPEC-HIERARCHY-ROOT>", "<SPEC-HIERARCHY><IDENTIFIER>_h-3</IDENTIFIER><OBJECT><SPEC-OBJECT-REF>_o-2"
                        + "</SPEC-OBJECT-REF></OBJECT></SPEC-HIERARCHY></CHILDREN></SPEC-HIERARCHY-ROOT><SPEC-HIERARCHY-ROOT><IDENTIFIER>_r-2"
                        + "</IDENTIFIER><CHILDREN><SPEC-HIERARCHY><IDENTIFIER>_h-4</IDENTIFIER><OBJECT><SPEC-OBJECT-REF>_o-2</SPEC-OBJECT-REF>"
                        + "</OBJECT></SPEC-HIERARCHY></CHILDREN></SPEC-HIERARCHY-ROOT>")).getBytes(StandardCharsets.UTF_8);
        AbstractReqIfProxy<?, ?, ?> proxy = proxy(content, version);
        // The one result, for _o-2, must carry no error.
        assertFalse(proxy.delete(List.of("_o-2")).get(0).hasError());
        proxy.close();

        String written = new String(content.data, StandardCharsets.UTF_8);
        // Any surviving relation, hierarchy node or relation-group reference would leave the id
        // _o-2 in the text.
        assertFalse(written.contains("_o-2"), written);
        // A fresh proxy reads the written bytes and must find _o-1 as the only item.
        assertEquals(Set.of("_o-1"), items(proxy(content, version)).keySet());
    }

    /**
     * Builds a RIF relation of type _rt-1 from source to target; the deletion test uses it for
     * both directions between _o-1 and _o-2.
     */
    static String rifRelation(String id, String source, String target) {
        return "<SPEC-RELATION><IDENTIFIER>" + id + "</IDENTIFIER><TYPE><SPEC-TYPE-REF>_rt-1</SPEC-TYPE-REF></TYPE><SOURCE><SPEC-OBJECT-REF>"
                + source + "</SPEC-OBJECT-REF></SOURCE><TARGET><SPEC-OBJECT-REF>" + target + "</SPEC-OBJECT-REF></TARGET></SPEC-RELATION>";
    }

    @Test
    void reqIfWithADoctypeAndAnXmlLanguageIsRead() throws Exception {
        Content content = new Content("spec.reqif");
        // Adds a DOCTYPE naming a DTD file and an xml:lang attribute in the XHTML; the title must
        // still be read as before.
        content.data = new String(content.data, StandardCharsets.UTF_8)
                .replace("<REQ-IF ", "<!DOCTYPE REQ-IF SYSTEM \"missing.dtd\"><REQ-IF ")
                .replace("<xhtml:div><xhtml:b>", "<xhtml:div xml:lang=\"en\"><xhtml:b>").getBytes(StandardCharsets.UTF_8);

        assertEquals("Intro", items(proxy(content, ReqIfVersion.reqif)).get("_o-1").getValue("_a-title"));
    }

    @Test
    void unresolvedForeignParentLeavesAnItemInPlaceAndPutsANewOneAtTheRoot() throws Exception {
        Content content = new Content("spec.reqif");
        AbstractReqIfProxy<?, ?, ?> proxy = proxy(content, ReqIfVersion.reqif);
        // The parent key names no object of the file, so neither item can be placed under it.
        Hierarchy underUnknownParent = Hierarchy.withParentKey(new ItemKey("L-1", true), 0);
        TransferItem moved = new TransferItem("_o-2");
        moved.put("hierarchy", underUnknownParent);
        TransferItem created = new TransferItem(new ItemKey("L-2", true));
        created.put("type", "_t-req");
        created.put("hierarchy", underUnknownParent);
        List<UpdateResult> results = proxy.update(List.of(moved, created));
        // Both the moved and the created item are expected to report an error.
        assertTrue(results.get(0).hasError() && results.get(1).hasError());
        proxy.close();

        Map<String, TransferItem> items = items(proxy(content, ReqIfVersion.reqif));
        // The moved object keeps its old place as first child of _o-1.
        assertEquals(new Hierarchy("_o-1", 0), items.get("_o-2").getHierarchy());
        // Three items, _o-1, _o-2 and the created one, so the new item is still written although
        // its result reports an error.
        assertEquals(3, items.size());
    }
}
