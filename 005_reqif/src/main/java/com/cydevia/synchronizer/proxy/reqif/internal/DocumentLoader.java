/*
 * Reads a ReqIF or RIF exchange package and summarises each requirement document it contains.
 * loadReqIfFile opens the package through a handler from the factory and probes every entry with a
 * supported extension for its root namespace using loadVersion. It then parses each recognised
 * entry with the EMF loader for its version (RIF 1.2, RIF 1.1a or ReqIF) and counts, per
 * specification, how many spec objects already have a counterpart in the connection map. Every
 * parse and save runs under this class's own class loader. A static block registers the EMF
 * packages those loaders need before any document is read.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.synchronizer.IConnectionMap;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.proxy.reqif.IReqIfContentAccessor;
import com.cydevia.synchronizer.proxy.reqif.ReqIfVersion;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandler;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandlerFactory;
import com.cydevia.synchronizer.proxy.reqif.internal.reqif.ReqIfDocumentLoader;
import com.cydevia.synchronizer.proxy.reqif.internal.rif11a.SpecificationWrapper;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfDocument;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfFile;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfSpecification;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xml.namespace.XMLNamespacePackage;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.eclipse.emf.ecore.xml.type.impl.XMLTypeFactoryImpl;
import org.eclipse.rmf.reqif10.ReqIF;
import org.eclipse.rmf.reqif10.ReqIF10Package;
import org.eclipse.rmf.reqif10.Specification;
import org.eclipse.rmf.reqif10.datatypes.DatatypesPackage;
import org.eclipse.rmf.rif11.ExchangeFile.RIF;
import org.eclipse.rmf.rif11.ExchangeFile.SpecGroup;
import org.eclipse.rmf.rif11.resource.Rif11ResourceFactoryImpl;
import org.eclipse.rmf.rif11.resource.Rif11ResourceImpl;
import org.eclipse.rmf.rif12.ExchangeFile.ExchangeFilePackage;
import org.eclipse.rmf.rif12.resource.Rif12ResourceFactoryImpl;
import org.eclipse.rmf.rif12.resource.Rif12ResourceImpl;
import org.eclipse.rmf.rif12.resource.extensions.RifToolExtensionConfiguration;
import org.eclipse.rmf.rif12.xhtml.XhtmlPackage;
import org.eclipse.rmf.rif12.xsd.RifPackage;
import org.eclipse.rmf.serialization.ReqIFResourceFactoryImpl;
import org.eclipse.rmf.serialization.ReqIFResourceSetImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentLoader {

    // Supported file extensions for RIF files.
    private static final Collection<String> SUPPORTED_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "reqif",
            "rif",
            "xml"
    ));

    /**
     * Evaluated under the class's own loader through the same helper the parsers use; as a static
     * initializer declared above the static block, it runs before the package registrations below.
     */
    public static final XMLTypeFactory XML_TYPE_FACTORY = runWithCommonClassLoader(new Callable<XMLTypeFactory>() {
        public XMLTypeFactory call() throws Exception {
            return XMLTypeFactory.eINSTANCE;
        }
    });

    /*
     * Register all needed EMF packages.
     */
    static {
        // Order matters: each prepare step installs its own XMLTypePackage factory, and
        // prepareRif12 runs last, so its factory, which maps both "TRUE" and "FALSE", is the one
        // left in place for every format.
        runWithCommonClassLoader(new Callable<Void>() {
            public Void call() {
                prepareReqIf();
                prepareRif11a();
                prepareRif12();
                return null;
            }

            private void prepareRif12() {
                // Binds each RIF 1.2 namespace URI in the global registry so EMF can resolve root
                // elements that declare it while loading.
                EPackage.Registry.INSTANCE.put("http://automotive-his.de/200807/rif/ef", ExchangeFilePackage.eINSTANCE);
                EPackage.Registry.INSTANCE.put("http://automotive-his.de/schema/rif", RifPackage.eINSTANCE);
                EPackage.Registry.INSTANCE.put("http://automotive-his.de/200706/rif-xhtml",
                        XhtmlPackage.eINSTANCE);

                // accept upper-case boolean literals
                XMLTypePackage.eINSTANCE.setEFactoryInstance(new XMLTypeFactoryImpl() {
                    // Only the exact strings "TRUE" and "FALSE" are special-cased; mixed case such
                    // as "True" and the usual lower-case literals go to the default conversion.
                    protected Boolean booleanValueOf(String initialValue) {
                        if ("FALSE".equals(initialValue)) {
                            return false;
                        } else if ("TRUE".equals(initialValue)) {
                            return true;
                        } else {
                            return super.booleanValueOf(initialValue);
                        }
                    }
                });

                // Switches off the RIF 1.2 tool-extension configuration before any RIF 1.2
                // resource is created.
                RifToolExtensionConfiguration.INSTANCE.setUseConfiguration(false);
            }

            private void prepareRif11a() {
                // Registers the RIF 1.1a schema package under a custom namespace, and sets the
                // exchange-file package's nsURI before registering it under the same URI, so the
                // package's own namespace and its registry key agree.
                EPackage.Registry.INSTANCE.put("http://automotive-his.de/schema/rif/cydevia_custom_11a", org.eclipse.rmf.rif11.xsd.RifPackage.eINSTANCE);
                org.eclipse.rmf.rif11.ExchangeFile.ExchangeFilePackage.eINSTANCE.setNsURI("http://automotive-his.de/200706/rif");
                EPackage.Registry.INSTANCE.put("http://automotive-his.de/200706/rif", org.eclipse.rmf.rif11.ExchangeFile.ExchangeFilePackage.eINSTANCE);

                // accept upper-case "FALSE"
                XMLTypePackage.eINSTANCE.setEFactoryInstance(new XMLTypeFactoryImpl() {
                    protected Boolean booleanValueOf(String initialValue) {
                        // Unlike the RIF 1.2 variant, upper-case "TRUE" is not handled here; this
                        // factory is replaced anyway when prepareRif12 runs afterwards.
                        if ("FALSE".equals(initialValue)) {
                            return false;
                        } else {
                            return super.booleanValueOf(initialValue);
                        }
                    }
                });
            }

            private void prepareReqIf() {
                // Registers the ReqIF 1.0 package plus the XHTML, datatypes, XML namespace, Ecore
                // and XMLType packages its documents refer to.
                EPackage.Registry.INSTANCE.put("http://www.omg.org/spec/ReqIF/20110401/reqif.xsd", ReqIF10Package.eINSTANCE);
                EPackage.Registry.INSTANCE.put("http://www.w3.org/1999/xhtml",
                        org.eclipse.rmf.reqif10.xhtml.XhtmlPackage.eINSTANCE);
                EPackage.Registry.INSTANCE.put(
                        "http://www.w3.org/1999/xhtml/datatypes/",
                        DatatypesPackage.eINSTANCE);
                EPackage.Registry.INSTANCE.put(
                        XMLNamespacePackage.eNS_URI, XMLNamespacePackage.eINSTANCE);
                EPackage.Registry.INSTANCE.put(
                        EcorePackage.eNS_URI, EcorePackage.eINSTANCE);
                EPackage.Registry.INSTANCE.put(
                        "http://www.eclipse.org/emf/2003/XMLType", XMLTypePackage.eINSTANCE);
            }
        });
    }

    @Nullable
    private static <T> T runWithCommonClassLoader(final Callable<T> runnable) {
        // The caller's context loader is saved so the finally block can restore it whether the
        // task returns or throws.
        final ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
        final ClassLoader commonLoader = DocumentLoader.class.getClassLoader();
        Thread.currentThread().setContextClassLoader(commonLoader);
        try {
            // Runtime exceptions, including the SynchronizationException thrown by the parsing
            // tasks (it must be unchecked, since their call methods declare no checked
            // exceptions), pass through unchanged; checked exceptions are wrapped in a
            // RuntimeException.
            return runnable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            Thread.currentThread().setContextClassLoader(originalLoader);
        }
    }

    @NotNull
    private final String fileName;
    @NotNull
    private final IReqIfContentAccessor contentAccessor;
    @NotNull
    private final ILogger logger;
    @NotNull
    private final IPackageHandlerFactory packageHandlerFactory;
    @NotNull
    private final IConnectionMap connectionMap;

    /**
     * Creates a ReqIF document loader.
     */
    public DocumentLoader(
            @NotNull String fileName,
            @NotNull IReqIfContentAccessor contentAccessor,
            @NotNull IConnectionMap connectionMap,
            @NotNull IPackageHandlerFactory packageHandlerFactory,
            @NotNull ILogger logger) {
        super();
        this.fileName = fileName;
        this.contentAccessor = contentAccessor;
        this.connectionMap = connectionMap;
        this.packageHandlerFactory = packageHandlerFactory;
        this.logger = logger;
    }

    @NotNull
    public ReqIfFile loadReqIfFile() {
        // The ReqIfFile is built around this still-empty list, and loading fills the same list
        // afterwards, so the returned object holds every document that was recognised.
        Collection<ReqIfDocument> documents = new LinkedList<ReqIfDocument>();
        ReqIfFile reqIfFile = new ReqIfFile(fileName, documents);
        IPackageHandler packageHandler;
        try {
            // A handler that cannot be created is reported as a SynchronizationException, and
            // nothing further is read.
            packageHandler = packageHandlerFactory.newPackageHandler(fileName, contentAccessor, logger);
        } catch (IOException e) {
            throw new SynchronizationException("Failed to load package handler.", e);
        }
        try {
            // The handler is closed even if loading throws; a failure while closing is only
            // logged, so it cannot hide the original error or the loaded result.
            loadDocumentsFromArchive(documents, packageHandler);
        } finally {
            try {
                packageHandler.close();
            } catch (IOException e) {
                logger.error("Failed to close package handler.", e);
            }
        }
        return reqIfFile;
    }

    private void loadDocumentsFromArchive(
            @NotNull Collection<ReqIfDocument> documents,
            @NotNull IPackageHandler packageHandler) throws FactoryConfigurationError {

        @SuppressWarnings("deprecation")
        ZipArchiveInputStream zipin = new ZipArchiveInputStream(contentAccessor.getContent(), "cp437", false);
        try {
            // Entries are visited in the order the handler returns them, and documents are
            // appended in that order.
            for (String path : packageHandler.getFilePath()) {
                if (SUPPORTED_EXTENSIONS
                        .contains(FilenameUtils.getExtension(path))) {
                    // This stream only serves the namespace probe and is closed right after it;
                    // for the RIF formats, loadSpecificationWrappers asks the handler for the same
                    // path again, so each getContent call has to yield a fresh readable stream.
                    InputStream versionContent = ObjectUtils.notNull(packageHandler.getContent(path));
                    ReqIfVersion version;
                    try {
                        version = loadVersion(path, versionContent, logger);
                    } finally {
                        IOUtils.closeQuietly(versionContent);
                    }
                    // A null version means an unknown namespace or a parse failure, both already
                    // logged by loadVersion, so the entry is silently left out of the result.
                    if (version != null) {
                        documents.add(loadDocument(packageHandler, path, version));
                    }
                }
            }
        } catch (IOException e) {
            // An IOException while parsing any single document aborts the whole archive, so
            // documents collected so far are not returned to the caller.
            throw new SynchronizationException("Failed to load ReqIF archive.", e);
        } finally {
            IOUtils.closeQuietly(zipin);
        }
    }

    @NotNull
    private ReqIfDocument loadDocument(
            @NotNull IPackageHandler packageHandler,
            @NotNull String documentName,
            @NotNull ReqIfVersion version) throws IOException {
        Collection<ReqIfSpecification> specifications = new ArrayList<ReqIfSpecification>();
        // Each wrapper corresponds to one specification (RIF spec group or ReqIF specification); a
        // version with no branch in the switch yields no wrappers and thus a document with an
        // empty specification list.
        for (AbstractSpecificationWrapper wrapper : loadSpecificationWrappers(packageHandler, documentName, version)) {
            int toCreateCount = 0;
            int toUpdateCount = 0;
            // Every spec object is counted exactly once, so toCreateCount plus toUpdateCount
            // equals the total passed below; for example, three objects of which one already has a
            // mapped target give total 3, create 2, update 1.
            for (Object o : wrapper.getSpecObjects()) {
                // The cast assumes every element of getSpecObjects is an ISpecObjectWrapper; any
                // other element type fails here with a ClassCastException.
                ISpecObjectWrapper specObject = (ISpecObjectWrapper)o;
                if (connectionMap.getTargetId(specObject.getId(), Side.RIGHT) != null) {
                    ++toUpdateCount;
                } else {
                    ++toCreateCount;
                }
            }
            specifications.add(new ReqIfSpecification(
                    wrapper.getSpecificationId(),
                    wrapper.getSpecificationName(),
                    wrapper.getSpecObjects().size(),
                    toCreateCount,
                    toUpdateCount));
        }
        return new ReqIfDocument(documentName, specifications, version);
    }

    @SuppressWarnings("null")
    @NotNull
    private Collection<AbstractSpecificationWrapper> loadSpecificationWrappers(
            @NotNull IPackageHandler packageHandler,
            @NotNull String documentName,
            @NotNull ReqIfVersion version)
            throws IOException {
        Collection<AbstractSpecificationWrapper> wrappers = new LinkedList<AbstractSpecificationWrapper>();
        switch (version) {
        case rif12:
            // The stream is closed in the finally block whether or not parsing succeeds; the
            // parsed model stays in memory, so the spec groups can be read after the stream is
            // closed.
            InputStream rifContent = ObjectUtils.notNull(packageHandler
                    .getContent(documentName));
            org.eclipse.rmf.rif12.ExchangeFile.RIF rif;
            try {
                rif = loadRifDocument(rifContent);
            } finally {
                IOUtils.closeQuietly(rifContent);
            }
            // Only the spec groups under the core content become wrappers, each also given the
            // whole core content for lookups.
            EList<org.eclipse.rmf.rif12.ExchangeFile.SpecGroup> specGroups = rif.getCoreContent().getSpecGroups();
            for (org.eclipse.rmf.rif12.ExchangeFile.SpecGroup specGroup : specGroups) {
                wrappers.add(new com.cydevia.synchronizer.proxy.reqif.internal.rif12.SpecificationWrapper(
                        specGroup, rif.getCoreContent(), logger));
            }
            break;
        case rif11a:
            InputStream rif11aContent = ObjectUtils.notNull(packageHandler
                    .getContent(documentName));
            RIF rif11a;
            try {
                // RIF 1.1a keeps its spec groups directly on the root object rather than under a
                // core content element, so the root itself is handed to each wrapper.
                rif11a = loadRif11aDocument(rif11aContent);
            } finally {
                IOUtils.closeQuietly(rif11aContent);
            }
            Collection<SpecGroup> rif11aSpecGroups = rif11a.getSpecGroups();
            for (SpecGroup specGroup : rif11aSpecGroups) {
                wrappers.add(new SpecificationWrapper(
                        specGroup, rif11a, logger));
            }
            break;
        case reqif:
            // ReqIF documents are read through the package handler by a separate loader, and
            // specifications come from the core content, much like RIF 1.2.
            ReqIF reqIf = ObjectUtils.notNull(ReqIfDocumentLoader.load(packageHandler, documentName)).getReqIf();
            for (Specification specification : reqIf.getCoreContent().getSpecifications()) {
                com.cydevia.synchronizer.proxy.reqif.internal.reqif.SpecificationWrapper wrapper = new com.cydevia.synchronizer.proxy.reqif.internal.reqif.SpecificationWrapper(specification, reqIf.getCoreContent(), logger);
                wrappers.add(wrapper);
            }
            break;
        default:
            break;
        }
        return wrappers;
    }

    @SuppressWarnings("null")
    @NotNull
    public static org.eclipse.rmf.rif12.ExchangeFile.RIF loadRifDocument(
            @NotNull final InputStream documentContent) {

        org.eclipse.rmf.rif12.ExchangeFile.RIF rif = runWithCommonClassLoader(new Callable<org.eclipse.rmf.rif12.ExchangeFile.RIF>() {
            public org.eclipse.rmf.rif12.ExchangeFile.RIF call() {
                // A fresh resource set per call keeps the factory registration local to this
                // parse.
                ResourceSet rifResourceSet = new ResourceSetImpl();
                Map<String, Object> extensionToFactoryMap = rifResourceSet.getResourceFactoryRegistry()
                        .getExtensionToFactoryMap();
                extensionToFactoryMap
                        .put("rif", new Rif12ResourceFactoryImpl());

                // The URI "package.rif" only selects the RIF 1.2 factory registered above for its
                // extension; the bytes come from the supplied stream, not from that location.
                Rif12ResourceImpl rifResource = (Rif12ResourceImpl) rifResourceSet
                        .createResource(URI
                                .createURI("package.rif"));
                try {
                    // Recording unknown features makes EMF keep elements the model does not know
                    // instead of rejecting the document because of them.
                    rifResource.load(documentContent, Collections.singletonMap(
                            XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, true));
                } catch (IOException e) {
                    throw new SynchronizationException(
                            "Failed to load ReqIF file: " + e.toString(), e);
                }
                // The first content object is taken as the document root.
                return (org.eclipse.rmf.rif12.ExchangeFile.RIF) rifResource.getContents().get(0);
            }
        });
        // notNull asserts the helper returned a value, since the helper itself is declared
        // Nullable.
        return ObjectUtils.notNull(rif);
    }

    @NotNull
    public static RIF loadRif11aDocument(
            @NotNull final InputStream documentContent) {

        RIF rif = runWithCommonClassLoader(new Callable<RIF>() {
            public RIF call() {

                ResourceSet rifResourceSet = new ResourceSetImpl();

                Map<String, Object> extensionToFactoryMap = rifResourceSet.getResourceFactoryRegistry()
                        .getExtensionToFactoryMap();
                extensionToFactoryMap.put("rif",
                        new Rif11ResourceFactoryImpl());

                // Mirrors the RIF 1.2 loader but uses the 1.1a factory and casts to the 1.1a
                // resource and root types.
                Rif11ResourceImpl rifResource = (Rif11ResourceImpl) rifResourceSet
                        .createResource(URI.createURI("package.rif"));

                try {
                    rifResource.load(documentContent, Collections.singletonMap(
                            XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, true));
                } catch (IOException e) {
                    throw new SynchronizationException(
                            "Failed to load RIF 1.1a file: " + e.toString(), e);
                }

                return (RIF) rifResource.getContents().get(0);
            }
        });
        return ObjectUtils.notNull(rif);
    }

    public static void writeRifTo(
            @NotNull final org.eclipse.rmf.rif12.ExchangeFile.RIF rif,
            @NotNull final OutputStream out) {
        runWithCommonClassLoader(new Callable<Void>() {
            public Void call() throws Exception {
                // Saving goes through a new resource, so the written file depends only on the
                // model given, not on where it was loaded from.
                Rif12ResourceImpl resource = new Rif12ResourceImpl(URI.createURI("document.rif"));
                // Adds an extra namespace prefix to the document root's prefix map so the saved
                // XML declares it alongside the RIF namespaces.
                resource.getDocumentRoot().getXMLNSPrefixMap()
                        .put("doors", "http://www.ibm.com/rdm/doors/RIF/xmlns/1.0");
                resource.getContents().add(rif);
                try {
                    // Null options leave encoding and other save settings at the resource
                    // defaults, unlike the RIF 1.1a writer, which requests UTF-8 explicitly.
                    resource.save(out, null);
                } catch (IOException e) {
                    throw new SynchronizationException("Failed to save RIF 1.2 file.", e);
                }
                return null;
            }
        });
    }

    public static void writeRif11aTo(
            @NotNull final RIF rif,
            @NotNull final OutputStream out) {
        runWithCommonClassLoader(new Callable<Void>() {
            public Void call() throws Exception {
                Rif11ResourceImpl resource = new Rif11ResourceImpl(URI.createURI("document.rif"));
                resource.getContents().add(rif);
                try {
                    Map<String, String> options = new HashMap<String, String>();
                    // Requests UTF-8 output encoding for the saved RIF 1.1a document.
                    options.put(XMLResource.OPTION_ENCODING, "UTF-8");
                    resource.save(out, options);
                } catch (IOException e) {
                    throw new SynchronizationException("Failed to save RIF 1.1a file.", e);
                }
                return null;
            }
        });
    }

    @Nullable
    public static ReqIfVersion loadVersion(
            @NotNull String documentName,
            @NotNull InputStream content,
            @NotNull ILogger logger) throws FactoryConfigurationError {
        // Stays null unless the root namespace maps to a known version, so an unrecognised file
        // and a failed parse both yield null.
        ReqIfVersion reqifVersion = null;
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // The stream reader is set not to resolve external entities or process DTDs, so
            // probing reads only the supplied bytes.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader reader = inputFactory
                    .createXMLStreamReader(content);
            if (reader.hasNext()) {
                // nextTag skips the prolog, comments and whitespace and stops on the first start
                // element, whose namespace alone decides the version; the rest of the document is
                // never read.
                reader.nextTag(); // root element
                reqifVersion = ReqIfVersion.findByNamespace(reader.getNamespaceURI());

                if (reqifVersion == null) {
                    logger.debug("File " + documentName
                            + " with unknown namespace: " + reader.getNamespaceURI());
                } else {
                    // An unexpected root name is logged as a warning but the detected version is
                    // still returned, so the file is loaded anyway.
                    if (!reqifVersion.isRootValid(reader.getLocalName())) {
                        logger.warn("ReqIF file " + documentName
                                + " uses invalid root tag: " + reader.getLocalName());
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to parse document: " + documentName, e);
        }
        return reqifVersion;
    }

    @NotNull
    public static ReqIF loadReqIfDocument(
            @NotNull final InputStream documentContent,
            @NotNull final String documentName) {

        // Runs the parse as a named task under the class's own loader, the same way as the RIF
        // loaders.
        LoadReqIfDocument load = new LoadReqIfDocument(documentContent, documentName);
        return ObjectUtils.notNull(runWithCommonClassLoader(load));
    }

    /**
     * Holds the stream and entry name for one ReqIF parse so it can run as a Callable inside
     * runWithCommonClassLoader.
     */
    private static final class LoadReqIfDocument implements Callable<ReqIF> {

        @NotNull
        private final InputStream data;
        @NotNull
        private final String fileName;

        private LoadReqIfDocument(@NotNull InputStream data, @NotNull String fileName) {
            this.data = data;
            this.fileName = fileName;
        }

        public ReqIF call() {
            ReqIFResourceSetImpl resourceSet = new ReqIFResourceSetImpl();
            Map<String, Object> extensionToFactoryMap = resourceSet.getResourceFactoryRegistry()
                    .getExtensionToFactoryMap();
            extensionToFactoryMap.put("reqif",
                    new ReqIFResourceFactoryImpl());
            // The URI is built from the entry name, so the registered ReqIF factory applies only
            // when that name ends in ".reqif"; other names fall back to whatever the resource set
            // otherwise provides.
            URI emfURI = URI.createURI(fileName);
            Resource resource = resourceSet.createResource(emfURI);
            try {
                // Null options mean default load settings, without the unknown-feature recording
                // the RIF loaders request.
                resource.load(data, null);
            } catch (IOException e) {
                throw new SynchronizationException(e);
            }
            // The first content object is taken as the ReqIF root.
            return (ReqIF) resource.getContents().get(0);
        }
    }
}
