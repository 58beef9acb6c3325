/*
 * Parses a ReqIF document on two threads and caches the result per package location. The calling
 * thread runs a SAX parse whose handler writes every event back out as XML. The TOOL-EXTENSIONS
 * subtree goes to an in-memory buffer, and everything else goes into a pipe that a background
 * thread reads to build the ReqIF object model. Loaders are cached by location and document name,
 * and are reused only while the package revision matches.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.reqif;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.proxy.reqif.internal.DocumentLoader;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.log4j.Logger;
import org.eclipse.rmf.reqif10.ReqIF;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ReqIfDocumentLoader {

    private static final Logger log = Logger.getLogger(ReqIfDocumentLoader.class);
    /**
     * The cache is static and shared by every caller. Entries expire one hour after being put, and
     * because values are soft the garbage collector may drop them earlier. A hit returns the same
     * loader instance, so all callers share its model.
     */
    private static Cache<String, ReqIfDocumentLoader> reqIfCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS)
            .softValues().build();
    private static final String REQIF_NS = "http://www.omg.org/spec/ReqIF/20110401/reqif.xsd";
    /**
     * This is the package revision the document was read from; cache lookups compare against it.
     */
    @NotNull private final String revision;
    @NotNull private final  ToolExtensionsHandler toolExtensionsHandler;
    @NotNull private final ReqIF reqIf;

    /**
     * Rewrites the parsed SAX events as two XML documents through StAX writers, picking the target
     * by whether parsing is inside TOOL-EXTENSIONS. Namespace mappings reported before an element
     * are collected and then declared on that element.
     */
    private static class ToolExtensionsHandler implements ContentHandler {
        @NotNull private final XMLStreamWriter mainWriter;
        @NotNull private final XMLStreamWriter toolExtensionWriter;
        /**
         * Holds the prefix mappings reported for the next start element; the map is emptied once
         * that element has written them.
         */
        @NotNull private final Map<String, String> currentElementPrefixMappings = new HashMap<String, String>();
        /**
         * Holds every mapping declared in main content so far. These are copied onto the
         * tool-extension root so that document stays well formed on its own.
         */
        @NotNull private final Map<String, String> mainContentPrefixMappings = new HashMap<String, String>();
        private boolean documentStarted = false;
        private boolean inToolExtensions = false;
        private boolean hasToolExtensions = false;
        @NotNull private final ByteArrayOutputStream toolExtensionsOut;
        @NotNull private final PipedInputStream mainContent;
        @NotNull private final PipedOutputStream mainContentOut;

        public ToolExtensionsHandler() throws Exception {
            this.toolExtensionsOut = new ByteArrayOutputStream();
            // The pipe holds up to 1 MiB. Once it is full, writes from the parsing thread block
            // until the model loader reads, which is why the loader must run alongside the parser.
            this.mainContent = new PipedInputStream(1024 * 1024);
            this.mainContentOut = new PipedOutputStream(mainContent);
            this.mainWriter = XMLOutputFactory.newFactory().createXMLStreamWriter(mainContentOut, "UTF-8");
            this.toolExtensionWriter = XMLOutputFactory.newFactory().createXMLStreamWriter(toolExtensionsOut, "UTF-8");
        }

        private SAXException checkClosed(XMLStreamException e) {
            Throwable cause = e.getCause();
            // A write to a closed pipe fails with this message. That case becomes
            // ParsingCanceledException so the parse ends quietly; any other error becomes a plain
            // SAXException.
            if (cause instanceof IOException && "Pipe closed".equals(cause.getMessage())) {
                return new ParsingCanceledException(); // escape SAX
            }
            return new SAXException(e);
        }

        @Nullable public InputStream getToolExtensionsData() {
            // Returns null when no TOOL-EXTENSIONS element was seen; otherwise each call gives a
            // new stream over a copy of the buffer.
            return hasToolExtensions ? new ByteArrayInputStream(toolExtensionsOut.toByteArray()) : null;
        }

        @NotNull public InputStream getMainContent() {
            return mainContent;
        }

        /**
         * The flag switches at the TOOL-EXTENSIONS start and end tags, so all events of that
         * subtree, including its own tags, go to the extension writer.
         */
        @NotNull private XMLStreamWriter getWriter() {
            return inToolExtensions ? toolExtensionWriter : mainWriter;
        }

        public void close() {
            log.debug("Closing ToolExtensionsHandler.");
            try {
                // Closing the pipe's writing end lets the model loader see the end of its input,
                // and it makes any later write from the parser fail.
                IOUtils.closeQuietly(mainContentOut);
                mainWriter.close();
                toolExtensionWriter.close();
            } catch (Exception e) {
                // ignore
            }
        }

        @Override public void characters(char[] text, int start, int len) throws SAXException {
            try {
                getWriter().writeCharacters(text, start, len);
            } catch (XMLStreamException e) {
                throw checkClosed(e);
            }
        }

        @Override public void endDocument() throws SAXException {
            try {
                // Only the main document is ended here, because the extension document was already
                // ended when its element closed.
                mainWriter.writeEndDocument();
                mainWriter.flush();
            } catch (XMLStreamException e) {
                throw checkClosed(e);
            }
        }

        @Override public void endElement(String uri, String localName, String qName) throws SAXException {
            log.trace("End element " + localName);
            try {
                // The end tag is written before the flag is cleared, so TOOL-EXTENSIONS closes
                // inside the extension document.
                getWriter().writeEndElement();
                if (isToolExtensions(uri, localName)) {
                    inToolExtensions = false;
                    // Ends and flushes the extension document so its buffer is complete when it is
                    // read.
                    toolExtensionWriter.writeEndDocument();
                    toolExtensionWriter.flush();
                }
            } catch (XMLStreamException e) {
                throw checkClosed(e);
            }
        }

        @Override public void endPrefixMapping(String prefix) throws SAXException {

        }

        @Override public void ignorableWhitespace(char[] text, int start, int len) throws SAXException {
            try {
                getWriter().writeCharacters(text, start, len);
            } catch (XMLStreamException e) {
                throw checkClosed(e);
            }
        }

        @Override public void processingInstruction(String target, String data) throws SAXException {
            try {
                // before the document has started, processing instructions go to both writers
                if (documentStarted) {
                    getWriter().writeProcessingInstruction(target, data);
                } else {
                    mainWriter.writeProcessingInstruction(target, data);
                    toolExtensionWriter.writeProcessingInstruction(target, data);
                }
            } catch (XMLStreamException e) {
                throw checkClosed(e);
            }
        }

        @Override public void setDocumentLocator(Locator locator) {

        }

        @Override public void skippedEntity(String name) throws SAXException {

        }

        @Override public void startDocument() throws SAXException {
            documentStarted = true;
            try {
                mainWriter.writeStartDocument();
            } catch (XMLStreamException e) {
                throw checkClosed(e);
            }
        }

        @Override public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            log.trace("Start element " + localName);
            try {
                // Entering TOOL-EXTENSIONS starts the second document. Merging both maps gives its
                // root every mapping seen in main content plus those declared on this element, so
                // prefixes bound on ancestors stay bound in the extracted part.
                if (isToolExtensions(uri, localName)) {
                    inToolExtensions = true;
                    hasToolExtensions = true;
                    toolExtensionWriter.writeStartDocument();
                    mainContentPrefixMappings.putAll(currentElementPrefixMappings);
                    currentElementPrefixMappings.putAll(mainContentPrefixMappings);
                }
                // The prefix is taken from the qualified name; for example, reqif:SPEC-OBJECT
                // gives reqif and THE-HEADER gives the empty prefix.
                getWriter().writeStartElement(getPrefix(qName), localName, uri);
                for (Map.Entry<String, String> namespaceEntry : currentElementPrefixMappings.entrySet()) {
                    getWriter().setPrefix(namespaceEntry.getKey(), namespaceEntry.getValue());
                    getWriter().writeNamespace(namespaceEntry.getKey(), namespaceEntry.getValue());
                }
                // Clearing the map keeps these declarations from being repeated on the next
                // element.
                currentElementPrefixMappings.clear();

                for (int index = 0; index < atts.getLength(); index++) {
                    // Attributes keep their prefix and namespace URI; an attribute without a
                    // prefix is written with the empty prefix.
                    getWriter().writeAttribute(getPrefix(atts.getQName(index)), atts.getURI(index), atts.getLocalName(index),
                            atts.getValue(index));
                }
            } catch (XMLStreamException e) {
                throw checkClosed(e);
            }

        }

        @NotNull private String getPrefix(@NotNull String qName) {
            // A name with no colon, or with more than one, yields the empty prefix.
            String[] qNameParts = qName.split(":");
            return qNameParts.length == 2 ? patchPrefix(qNameParts[0]) : "";
        }

        @Override public void startPrefixMapping(String prefix, String uri) throws SAXException {
            // The patched prefix is stored, so declarations stay consistent with element and
            // attribute names, which are patched the same way.
            prefix = patchPrefix(prefix);
            currentElementPrefixMappings.put(prefix, uri);
            // Mappings declared inside TOOL-EXTENSIONS are not remembered for the main content.
            if (!inToolExtensions) {
                mainContentPrefixMappings.put(prefix, uri);
            }
        }

        private boolean isToolExtensions(@NotNull String uri, @NotNull String localName) {
            // Matches by namespace and local name, so any prefix the document uses for the ReqIF
            // namespace works.
            return REQIF_NS.equals(uri) && "TOOL-EXTENSIONS".equals(localName);
        }

        @NotNull private String patchPrefix(@NotNull String prefix) {
            // Renames prefixes that begin with xml in any letter case, other than xml itself,
            // because XML namespaces reserve them; for example, xmlData becomes fixed_xmlData.
            if (!"xml".equals(prefix) && prefix.toLowerCase().startsWith("xml")) {
                prefix = "fixed_" + prefix;
            }
            return prefix;
        }
    }

    @Nullable
    public static ReqIfDocumentLoader load(@NotNull IPackageHandler packageHandler, @NotNull String documentName) throws IOException {
        // A cached loader is used only when its revision equals the package's current revision;
        // otherwise the content is parsed anew and cached.
        ReqIfDocumentLoader reqIfDocumentLoader = loadFromCache(packageHandler.getRevision(), packageHandler.getContentLocation(),
                documentName);
        if (reqIfDocumentLoader == null) {
            try (InputStream data = packageHandler.getContent(documentName)) {
                // If there is no content under this name, the result stays null and callers must
                // check for it; try-with-resources skips closing a null stream.
                if (data != null) {
                    reqIfDocumentLoader = loadFromDocument(packageHandler.getRevision(), packageHandler.getContentLocation(), data,
                            documentName);
                }
            }
        }
        return reqIfDocumentLoader;
    }

    @NotNull private static ReqIfDocumentLoader loadFromDocument(@NotNull String revision, @NotNull String contentLocation, @NotNull InputStream data,
            @NotNull String documentName) {

        ReqIfDocumentLoader reqIfDocumentLoader;
        reqIfDocumentLoader = new ReqIfDocumentLoader(revision, data);
        
        // The new loader replaces any entry under the same location and name.
        reqIfCache.put(getFullPath(contentLocation, documentName), reqIfDocumentLoader);
        return reqIfDocumentLoader;
    }

    @Nullable
    private static ReqIfDocumentLoader loadFromCache(@NotNull String revision, @NotNull String contentLocation, @NotNull String documentName) {
        ReqIfDocumentLoader reqIfDocumentLoader;
        reqIfDocumentLoader = reqIfCache.getIfPresent(getFullPath(contentLocation, documentName));
        if (reqIfDocumentLoader != null) {
            if (reqIfDocumentLoader.revision.equals(revision)) {
                return reqIfDocumentLoader;
            } else {
                // A stale revision is evicted so that the fresh parse can be cached.
                reqIfCache.invalidate(getFullPath(contentLocation, documentName));
            }
        }
        return null;
    }

    @NotNull private static String getFullPath(String contentLocation, String documentName) {
        // For example, location pkg and document doc.reqif give the key pkg/doc.reqif.
        return contentLocation + "/" + documentName;
    }

    /**
     * Runs the same lookup and revision check as loadFromCache, but leaves a stale entry in the
     * cache.
     */
    public static boolean isCached(@NotNull String contentPath, @NotNull String documentName, @NotNull String cotentRevision) {
        ReqIfDocumentLoader cachedReqIfDocumentLoader = reqIfCache.getIfPresent(getFullPath(contentPath, documentName));
        return cachedReqIfDocumentLoader != null && cachedReqIfDocumentLoader.revision.equals(cotentRevision);
    }

    private ReqIfDocumentLoader(@NotNull String revision, @NotNull InputStream data) {
        this.revision = revision;
        this.toolExtensionsHandler = loadToolExtensionsHandler();
        // The reader must start before streaming because the pipe buffer is bounded, and parsing
        // on this thread alone would block once the buffer filled.
        final Future<ReqIF> reqIf = loadReqIf();
        streamFilteredContent(data);
        try {
            // Blocks until the background thread has built the model; if it failed, its original
            // exception is passed on as the cause.
            this.reqIf = reqIf.get();
        } catch (ExecutionException e) {
            throw new SynchronizationException("Failed to load ReqIF object model.", e.getCause());
        } catch (InterruptedException e) {
            throw new SynchronizationException("Loading ReqIF was interrupted.", e);
        }
    }

    @NotNull private Future<ReqIF> loadReqIf() {
        // A new single-thread executor is used per document. Calling shutdown right after submit
        // lets its thread end once the task finishes, while the future stays usable.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<ReqIF> reqIf = executor.submit(new Callable<ReqIF>() {
            @Override public ReqIF call() throws Exception {
                ByteArrayOutputStream traceContent = null;
                try {
                    ReqIF result;
                    log.debug("Started loading ReqIF object model.");
                    InputStream input;
                    // When trace logging is on, a tee copies everything the model loader reads so
                    // it can be logged afterwards.
                    if (log.isTraceEnabled()) {
                        traceContent = new ByteArrayOutputStream();
                        input = new TeeInputStream(toolExtensionsHandler.getMainContent(), traceContent);
                    } else {
                        input = toolExtensionsHandler.getMainContent();
                    }
                    result = DocumentLoader.loadReqIfDocument(input, "document.reqif");
                    log.debug("Finished loading ReqIF object model.");

                    return result;
                } catch (Exception e) {
                    log.debug("Caught Exception loading ReqIF object model.", e);
                    try {
                        // On failure, the rest of the pipe is read and discarded so the parsing
                        // thread is not left blocked on a full buffer. Closing the handler then
                        // makes the parser's next write stop it through ParsingCanceledException.
                        IOUtils.copy(toolExtensionsHandler.getMainContent(), NullOutputStream.NULL_OUTPUT_STREAM);
                    } catch (Exception streamingProblem) {
                    }
                    toolExtensionsHandler.close();
                    // The exception is rethrown so it reaches the constructor through Future.get.
                    throw e;
                } finally {
                    if (traceContent != null) {
                        log.trace("ReqIF data without tool extensions:\n" + new String(traceContent.toByteArray()));
                    }
                }
            }
        });
        executor.shutdown();
        return reqIf;
    }

    private void streamFilteredContent(@NotNull InputStream data) {
        XMLReader reader = loadXmlReader();
        reader.setContentHandler(toolExtensionsHandler);
        try {
            log.debug("Started parsing ReqIF.");
            reader.parse(new InputSource(data));
            log.debug("Finished parsing ReqIF.");
        } catch (ParsingCanceledException e) {
            log.debug("Parsing ReqIF was cancelled.");
        } catch (Exception e) {
            throw new SynchronizationException("Failed to parse ReqIF document.", e);
        } finally {
            // Closing here ends the pipe in every case, so the model loader sees the end of its
            // input after a normal parse and does not keep waiting after an error.
            toolExtensionsHandler.close();
        }
    }

    @NotNull private XMLReader loadXmlReader() {
        XMLReader reader;
        try {
            reader = XMLReaderFactory.createXMLReader();
            // no resolution of external entities
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature belongs to the Apache parser. A reader that does not recognize it
            // throws SAXNotRecognizedException, a SAXException, which ends up as a
            // SynchronizationException.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new SynchronizationException("Failed to initialize XMLReader for filtering of ReqIF.", e);
        }
        return reader;
    }

    @NotNull private ToolExtensionsHandler loadToolExtensionsHandler() {
        try {
            return new ToolExtensionsHandler();
        } catch (Exception e) {
            throw new SynchronizationException("Failed to initialize tool extensions handler.", e);
        }
    }

    @NotNull public ReqIF getReqIf() {
        return reqIf;
    }

    @Nullable public InputStream getToolExtensionsData() {
        // Returns null when the document had no TOOL-EXTENSIONS element.
        return toolExtensionsHandler.getToolExtensionsData();
    }
}
