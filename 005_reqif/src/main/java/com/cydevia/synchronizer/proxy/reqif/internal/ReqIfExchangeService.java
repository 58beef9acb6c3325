/*
 * Prepares, reads and exports ReqIF files for a project by working through package handlers over
 * the ReqIF repository. prepareReqIfFile builds a document from the Cydevia side and writes the
 * packaged bytes back to the repository, and loadVersion and loadReqIfFile read existing files.
 * startExport spawns a synchronizer job and registers a lock object under its id in exportLocks.
 * When the job finishes, a listener validates the exported file against a bundled XML schema,
 * stores an ExportResult under the same id and wakes waiters. Callers use the returned job id with
 * waitForExport and then fetch the result content and name.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.google.inject.Inject;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.synchronizer.AbstractExchangeService;
import com.cydevia.synchronizer.ExportResult;
import com.cydevia.synchronizer.ICommonServices;
import com.cydevia.synchronizer.IConnectionMap;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.IPersistence;
import com.cydevia.synchronizer.IPersistenceOperation;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.ISyncJobUnit;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.configuration.ISyncPair;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.proxy.configuration.IConfigurationServiceFactory;
import com.cydevia.synchronizer.proxy.configuration.MappingConfiguration;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;
import com.cydevia.synchronizer.proxy.reqif.IReqIfContentAccessor;
import com.cydevia.synchronizer.proxy.reqif.IReqIfExchangeService;
import com.cydevia.synchronizer.proxy.reqif.IReqIfRepository;
import com.cydevia.synchronizer.proxy.reqif.ReqIfVersion;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandler;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandlerFactory;
import com.cydevia.synchronizer.proxy.reqif.internal.reqif.ReqIfDocumentHandler;
import com.cydevia.synchronizer.proxy.reqif.internal.rif11a.Rif11aDocumentBuilder;
import com.cydevia.synchronizer.proxy.reqif.internal.rif12.RifDocumentBuilder;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfFile;
import com.cydevia.synchronizer.spi.Log4jLoggerAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.xerces.dom.DOMInputImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ReqIfExchangeService extends AbstractExchangeService implements IReqIfExchangeService
{
    /**
     * Shared by every instance; passed to package handlers and document loaders as well as used
     * for close failures.
     */
    @NotNull private static final ILogger             logger = new Log4jLoggerAdapter(Logger.getLogger(ReqIfExchangeService.class));

    @NotNull private final IReqIfRepository           reqIfRepository;
    /**
     * Holds finished export results by job id; entries are added when a job finishes and this
     * class never removes them.
     */
    @NotNull private final Map<String, ExportResult>  exportResults = Collections.synchronizedMap(new HashMap<String, ExportResult>());
    /**
     * One monitor per export job, present from spawn until the job finishes or aborts;
     * waitForExport treats a present entry as "still running".
     */
    @NotNull private final Map<String, Object>        exportLocks = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Set through setter injection, so it must be injected before any method that opens a package
     * handler or loads a file.
     */
    private IPackageHandlerFactory                    packageHandlerFactory;

    /**
     * Used only by loadReqIfFile to open the connection map for a project.
     */
    @Inject @NotNull private IPersistence             persistence;

    @Inject
    public ReqIfExchangeService(
        @NotNull ICommonServices commonServices,
        @NotNull IConfigurationServiceFactory configurationServiceFactory,
        @NotNull IReqIfRepository reqIfRepository)
    {
        // The base service gets a configuration service built for this repository.
        super(commonServices, configurationServiceFactory.create(reqIfRepository));
        this.reqIfRepository = reqIfRepository;
    }

    @Inject
    public void setPackageHandlerFactory(@NotNull IPackageHandlerFactory packageHandlerFactory)
    {
        this.packageHandlerFactory = packageHandlerFactory;
    }

    /**
     * Mutates the passed configuration: both sides get the project id, and the specification id is
     * replaced with the one the configurator ends with.
     */
    @Override
    public void prepareReqIfFile(
            @NotNull String projectId,
            @NotNull String documentTitle,
            @NotNull SpecificationConfiguration configuration,
            @NotNull ReqIfVersion version)
    {
        ReqIfConfiguration reqIfConfiguration = configuration.getReqIfConfiguration();
        // Both sides of the pair are bound to the same project before the proxy is created from
        // the Cydevia side.
        reqIfConfiguration.setProject(projectId);
        CydeviaProxyConfiguration cydeviaConfiguration = configuration.getCydeviaConfiguration();
        cydeviaConfiguration.setProject(projectId);
        IProxy proxy = commonServices.getSynchronizationService().newProxy(cydeviaConfiguration);

        // Starts as null so the finally block closes only a handler that was actually created.
        IPackageHandler packageHandler = null;
        try
        {
            packageHandler = loadPackageHandler(reqIfConfiguration);
            // The builder is created from the current document in the package before the Live
            // Document check, so a failed check still closes the handler in finally.
            ReqIfDocumentConfigurator configurator = new ReqIfDocumentConfigurator(
                loadDocumentBuilder(packageHandler, reqIfConfiguration.getDocumentName(), version, reqIfConfiguration.isDoorsCompatibilityMode()), proxy);

            MappingConfiguration mappingConfiguration = configuration.getMappingConfiguration();

            String specificationId = reqIfConfiguration.getSpecificationId();
            String document = cydeviaConfiguration.getDocument();

            if(document == null)
            {
                throw new SynchronizationException("Can't run ReqIF roundtrip without Live Document.");
            }

            // The update calls must run in this order, and getData is read only after finishUpdate
            // so the stored bytes contain the new document.
            packageHandler.startUpdate();

            packageHandler.update(reqIfConfiguration.getDocumentName(),
                    configurator.configureDocument(mappingConfiguration, specificationId, documentTitle));

            packageHandler.finishUpdate();

            // The packaged bytes replace the repository content stored under the configured file
            // name in this project.
            reqIfRepository.updateFileContent((InputStream) ObjectUtils.notNull(packageHandler.getData()), projectId, reqIfConfiguration.getFileName());

            // Written back so the caller's configuration carries the specification id actually
            // used in the document.
            reqIfConfiguration.setSpecificationId(configurator.getSpecificationId());
        }
        catch(IOException e)
        {
            throw new SynchronizationException("Failed to prepare ReqIF file.", e);
        }
        finally
        {
            // A close failure is logged, not thrown, so it cannot hide an exception already
            // leaving the try block.
            if(packageHandler != null)
            {
                try
                {
                    packageHandler.close();
                }
                catch(IOException e)
                {
                    logger.error("Failed to close package handler.", e);
                }
            }
        }
    }

    /**
     * For rif11a and rif12 the builder reads the document content when it is constructed, and
     * try-with-resources closes the stream. The reqif handler keeps the package handler and name,
     * so the caller must keep the handler open while it uses that builder.
     */
    @NotNull
    private IDocumentBuilder loadDocumentBuilder(@NotNull IPackageHandler packageHandler, @NotNull String documentName, @NotNull ReqIfVersion version, boolean doorsCompatibilityMode) throws FactoryConfigurationError, IOException
    {
        switch(version)
        {
        case rif11a:
            try (InputStream content = packageHandler.getContent(documentName))
            {
                return new Rif11aDocumentBuilder(content, doorsCompatibilityMode);
            }
        case rif12:
            try (InputStream content = packageHandler.getContent(documentName))
            {
                return new RifDocumentBuilder(content, doorsCompatibilityMode);
            }
        case reqif:
            return new ReqIfDocumentHandler(packageHandler, documentName);
        default:
            // Reached for any enum value without a case, such as a constant added later.
            throw new IllegalArgumentException("Unsupported ReqIF version: " + version);
        }
    }

    /**
     * The handler and content stream are opened only for this call and always released in finally.
     */
    @Override
    @Nullable
    public ReqIfVersion loadVersion(@NotNull ReqIfConfiguration configuration)
    {
        IPackageHandler packageHandler = null;
        InputStream content = null;
        try
        {
            packageHandler = loadPackageHandler(configuration);
            content = packageHandler.getContent(configuration.getDocumentName());
            // A null stream means the package has no entry with the configured document name.
            if (content == null)
            {
                throw new SynchronizationException("Can't load version, document not found.");
            }

            return DocumentLoader.loadVersion(configuration.getDocumentName(), content, logger);
        }
        catch(SynchronizationException e)
        {
            // Rethrown as is so it is not wrapped a second time by the generic catch below.
            throw e;
        }
        catch(Exception e)
        {
            throw new SynchronizationException("Failed to load ReqIF version.", e);
        }
        finally
        {
            // Runs before the handler is closed; closeQuietly also copes with a null stream when
            // opening failed.
            IOUtils.closeQuietly(content);
            if(packageHandler != null)
            {
                try
                {
                    packageHandler.close();
                }
                catch(IOException e)
                {
                    logger.error("Failed to close package handler.", e);
                }
            }
        }
    }

    /**
     * Each call opens a new handler over a fresh content accessor; the caller owns it and must
     * close it.
     */
    @NotNull
    private IPackageHandler loadPackageHandler(@NotNull ReqIfConfiguration reqIfConfiguration) throws IOException
    {
        return packageHandlerFactory.newPackageHandler(reqIfConfiguration.getFileName(), reqIfRepository.createContentAccessor(reqIfConfiguration), logger);
    }

    @Override
    @NotNull
    public ReqIfFile loadReqIfFile(String projectId, String name)
    {
        IReqIfContentAccessor contentAccessor = reqIfRepository.createContentAccessor(projectId, name);
        IPersistenceOperation persistenceOperation = persistence.createOperation(projectId);
        try
        {
            // The connection map links the "CYDEVIA" and "ReqIF" sides with an empty list; the
            // loader uses it while the operation is open.
            IConnectionMap connectionMap = persistenceOperation.getConnectionMap("CYDEVIA", "ReqIF", Collections.emptyList());
            DocumentLoader loader  = new DocumentLoader(name, contentAccessor, connectionMap, packageHandlerFactory, logger);
            return loader.loadReqIfFile();
        }
        finally
        {
            // The persistence operation is closed even when loading throws; the content accessor
            // is not closed here.
            persistenceOperation.close();
        }
    }

    @Override
    @NotNull
    public String startImport(@NotNull SpecificationConfiguration configuration, @NotNull String projectId)
    {
        // A single specification is wrapped into a one-element list and handled by the collection
        // overload.
        return startImport(Arrays.asList(configuration), projectId);
    }

    @Override
    @NotNull
    public String startImport(@NotNull Collection<SpecificationConfiguration> configurations, @NotNull String projectId)
    {
        return super.startImport(configurations, projectId);
    }

    @Override
    @NotNull
    public String startExport(@NotNull SpecificationConfiguration configuration, @NotNull String projectId)
    {
        // The collection overload takes the project id first, unlike this single-configuration
        // overload.
        return startExport(projectId, Arrays.asList(configuration));
    }

    @Override
    @NotNull
    public String startExport(@NotNull String projectId, @NotNull Collection<SpecificationConfiguration> configurations)
    {
        Collection<ISyncPair> syncPairs = loadSyncPairs(configurations, true);
        // Throws before any job is created if the configurations are empty or name different
        // files.
        String fileName = loadFileName(configurations);
        String documentList = loadDocumentList(configurations);

        return executeExport(projectId, syncPairs, documentList, ObjectUtils.notNull(fileName));
    }

    /**
     * Applies the same file checks as export, so an empty or mixed selection fails before the job
     * name is built.
     */
    @NotNull
    protected String getImportJobName(@NotNull Collection<SpecificationConfiguration> configurations)
    {
        String fileName = loadFileName(configurations);
        String documentList = loadDocumentList(configurations);

        return Localization.getString("reqif.importJob", fileName, documentList); //$NON-NLS-1$
    }
    
    /**
     * Every configuration must target the same file. For example, "a.reqifz" twice gives
     * "a.reqifz", while "a.reqifz" followed by "b.reqifz" throws on the second entry.
     */
    @NotNull
    protected String loadFileName(@NotNull Collection<SpecificationConfiguration> configurations)
    {
        if(configurations.isEmpty())
        {
            throw new IllegalArgumentException("No specifications selected for export.");
        }

        String fileName = null;
        for (SpecificationConfiguration configuration : configurations)
        {
            String currentFileName = configuration.getReqIfConfiguration().getFileName();

            if(fileName != null && !currentFileName.equals(fileName))
            {
                throw new IllegalArgumentException("Can't export to different files!");
            }
            fileName = currentFileName;
        }
        return ObjectUtils.notNull(fileName);
    }

    /**
     * The job is created from the "synchronizer" job unit factory, named after the documents and
     * the file, and scoped to the project's context.
     */
    @NotNull
    private String executeExport(@NotNull String projectId, @NotNull final Collection<ISyncPair> syncPairs, @NotNull String documents, @NotNull final String fileName)
    {
        try
        {
            final ISyncJobUnit syncJobUnit = (ISyncJobUnit) commonServices.getJobService().getJobUnitRepository()
                    .getJobUnitFactory("synchronizer").createJobUnit(Localization.getString("reqif.exportJob", documents, fileName)); //$NON-NLS-1$ //$NON-NLS-2$
            syncJobUnit.setConfiguration(syncPairs);
            syncJobUnit.setScope(commonServices.getContextService().getContextforId(getContextId(projectId)));

            final IJob job = commonServices.getJobService().getJobManager().spawnJob(syncJobUnit, null);

            // The lock is registered after spawning but before the listener is added and the job
            // is scheduled, so state changes always find the lock.
            exportLocks.put(job.getId(), new Object());

            job.addJobStateListener(new IJobStateListener()
            {
                @Override
                public void stateChanged(IJob changedJob, JobState state)
                {
                    // Uses the captured job's id rather than the changedJob argument, so the maps
                    // stay keyed by the id returned to the caller.
                    String id = job.getId();
                    if (state.equals(JobState.STATE_FINISHED))
                    {
                        ExportResult exportResult = new ExportResult(job.getStatus(), reqIfRepository.getDocumentLocation(projectId, fileName));
                        // Only the right side of the first sync pair is validated. All pairs share
                        // one file through loadFileName, but only the first pair's document name
                        // is checked.
                        if (!syncPairs.isEmpty())
                        {
                            ReqIfConfiguration reqifConfiguration = (ReqIfConfiguration) syncPairs.iterator().next().getRight();
                            exportResult.setValidationStatus(validateExportedFile(reqifConfiguration, syncJobUnit.getLogger()));
                        }
                        // The result is stored before the lock is removed, so a waiter that sees
                        // the lock gone can already read the result.
                        exportResults.put(id, exportResult);
                        unlock(id);
                    }
                    else if (state.equals(JobState.STATE_ABORTED))
                    {
                        unlock(id);
                    }
                }

                // Removing the entry before notifyAll makes the presence checks in waitForExport
                // report the job as done for woken threads.
                private void unlock(String jobId)
                {
                    Object lock = exportLocks.remove(jobId);
                    synchronized (lock)
                    {
                        lock.notifyAll();
                    }
                }
            });

            // Scheduling happens last, once the lock and the listener are in place.
            job.schedule();
            return job.getId();
        }
        catch(GenericJobException e)
        {
            throw new SynchronizationException("Failed to start import: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * The document is buffered once so it can be read twice: for version detection and for schema
     * validation. Versions other than reqif and rif11a, such as rif12, give NOT_EXECUTED. Any
     * reported problem or a SAXException falls through to FAILED at the end, and any other
     * exception returns FAILED at once.
     */
    @NotNull
    private ExportResult.XMLValidationStatus validateExportedFile(@NotNull ReqIfConfiguration reqifConfiguration, @NotNull com.cydevia.platform.jobs.ILogger jobLogger)
    {
        IPackageHandler packageHandler = null;
        try
        {
            packageHandler = loadPackageHandler(reqifConfiguration);
            InputStream inputStream = packageHandler.getContent(reqifConfiguration.getDocumentName());
            // The whole document is read into memory, because the package stream can be consumed
            // only once.
            byte[] bytes = IOUtils.toByteArray(inputStream);

            ReqIfVersion version = DocumentLoader.loadVersion(reqifConfiguration.getDocumentName(), new ByteArrayInputStream(bytes), logger);
            String schemaBasePath;
            String schemaFilename;
            // The schema base path also serves as the classpath prefix for the resolver when it
            // loads schemas imported by the main XSD.
            if (ReqIfVersion.reqif.equals(version))
            {
                schemaBasePath = "xmlschema/reqif/";
                schemaFilename = "reqif.xsd";
            }
            else if (ReqIfVersion.rif11a.equals(version))
            {
                schemaBasePath = "xmlschema/rif11a/";
                schemaFilename = "rif.xsd";
            }
            else
            {
                return ExportResult.XMLValidationStatus.NOT_EXECUTED;
            }
            jobLogger.info("Validating XML schema of exported document " + reqifConfiguration.getDocumentName());
            try
            {
                if(validateReqIfXMLSchema(new ByteArrayInputStream(bytes), schemaBasePath, schemaFilename, jobLogger))
                {
                    jobLogger.info("XML schema of the document is valid");
                    return ExportResult.XMLValidationStatus.SUCCESS;
                }
            }
            catch(SAXException e)
            {
                jobLogger.error("XML schema validation failed", e);
            }
        }
        catch(Exception ex)
        {
            jobLogger.error(ex);
            return ExportResult.XMLValidationStatus.FAILED;
        }
        finally
        {
            try
            {
                if(packageHandler != null)
                {
                    packageHandler.close();
                }
            }
            catch(IOException e)
            {
                jobLogger.error("Failed to close package handler.", e);
            }
        }
        return ExportResult.XMLValidationStatus.FAILED;
    }

    /**
     * Returns true only when the validator reported nothing at all. A single warning also counts
     * as invalid, because every handler method goes through formatMessage, which sets the flag.
     */
    private boolean validateReqIfXMLSchema(@NotNull InputStream input, @NotNull final String schemaBasePath, @NotNull final String schemaFilename, @NotNull final com.cydevia.platform.jobs.ILogger jobLogger)
            throws SAXException, IOException
    {
        // A one-element array lets the anonymous error handler set the flag from inside its
        // methods.
        final boolean[] invalid = new boolean[1];
        Source xmlFile = new StreamSource(input);
        SchemaFactory schemaFactory = SchemaFactory
                .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        schemaFactory.setResourceResolver(new LSResourceResolver()
        {
            @NotNull private final Set<String> alreadyLoaded = new HashSet<String>();
            
            @Override
            public LSInput resolveResource(String type,
                                           String namespaceURI,
                                           String publicId,
                                           String systemId,
                                           String baseURI)
            {
                // A systemId already served gets null, which leaves resolution to the factory's
                // default behaviour instead of loading the same schema again.
                if(alreadyLoaded.contains(systemId))
                {
                    return null;
                }
                
                alreadyLoaded.add(systemId);
                LSInput resource = new DOMInputImpl();
                // Imported schemas are read from the classpath under the same base path as the
                // main schema, named by their systemId.
                resource.setByteStream(getClass().getClassLoader().getResourceAsStream(schemaBasePath + systemId));
                return resource;
            }
        });
        
        try (InputStream xsdinputstream = getClass().getClassLoader().getResourceAsStream(schemaBasePath + schemaFilename))
        {
            Source schemaFile = new StreamSource(xsdinputstream);
            Schema schema = schemaFactory.newSchema(schemaFile);
            Validator validator = schema.newValidator();
            
            validator.setErrorHandler(new ErrorHandler()
            {
                @NotNull
                private String formatMessage(@NotNull SAXParseException exception)
                {
                    // Setting the flag here marks the document invalid for warnings, errors and
                    // fatal errors alike.
                    invalid[0] = true;
                    return String.format("lineNumber: %d; columnNumber: %d; %s", exception.getLineNumber(), exception.getColumnNumber(), exception.getLocalizedMessage());
                }

                @Override
                public void warning(SAXParseException exception) throws SAXException
                {
                    jobLogger.warn(formatMessage(exception));
                }

                @Override
                public void fatalError(SAXParseException exception) throws SAXException
                {
                    jobLogger.fatal(formatMessage(exception));
                }

                @Override
                public void error(SAXParseException exception) throws SAXException
                {
                    jobLogger.error(formatMessage(exception));
                }
            });
            
            // The handler logs problems without rethrowing them, so validation can go on and
            // report several problems before the flag is read.
            validator.validate(xmlFile);
        }
        return !invalid[0];
    }

    /**
     * Returns null when no result is stored, which covers unknown, still running and aborted jobs.
     */
    @Override
    public InputStream getExportResultContent(@NotNull String jobId)
    {
        ExportResult exportResult = exportResults.get(jobId);
        InputStream result = null;
        
        if (exportResult != null)
        {
            result = reqIfRepository.loadContentForLocation(exportResult.getLocation());
        }
        
        return result;
    }

    @Override
    @Nullable
    public String getExportResultName(@NotNull String jobId)
    {
        ExportResult exportResult = exportResults.get(jobId);
        String result = null;

        if (exportResult != null)
        {
            // The name is the last path component of the stored location.
            result = exportResult.getLocation().getLastComponent();
        }

        return result;
    }

    /**
     * Returns null when no lock is registered for the id, including a job whose lock was already
     * removed on finish, when the timeout elapses first, or when the job aborted. The timeout
     * follows Object.wait, so 0 waits without limit.
     */
    @Override
    @Nullable
    public ExportResult waitForExport(@NotNull String jobId, int timeout)
    {
        Object lock = exportLocks.get(jobId);
        if (lock == null)
        {
            return null;
        }
        synchronized (lock)
        {
            try
            {
                // Checked again while holding the monitor, so a notify that happened between the
                // first lookup and entering this block does not leave the caller waiting out the
                // full timeout.
                if (exportLocks.get(jobId) != null)
                {
                    lock.wait(timeout);
                }
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored, and the presence check below then decides the
                // return value.
                Thread.currentThread().interrupt();
            }
        }
        // If the lock is still registered, the job has not finished within the timeout, so no
        // result is returned.
        if (exportLocks.get(jobId) != null)
        {
            return null;
        }
        return exportResults.get(jobId);
    }

    /**
     * The ReqIF side of a specification serves as the proxy configuration for the base service.
     */
    @NotNull
    protected IProxyConfiguration getProxyConfiguration(@NotNull SpecificationConfiguration configuration)
    {
        return configuration.getReqIfConfiguration();
    }
}
