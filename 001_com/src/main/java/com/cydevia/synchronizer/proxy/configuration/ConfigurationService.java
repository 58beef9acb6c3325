/*
 * Persists specification configurations and templates as JAXB XML files in a repository. Each
 * project has a "configurations" folder and a "templates" folder below its base location, and a
 * global "templates" folder sits below the repository's global base location. Every public method
 * starts its own transaction only when none exists: reads always roll it back, and saves end it
 * with a failure flag. Files are parsed with a StAX reader that has DTD and external entity
 * support switched off, then stamped with the project and the id taken from the file's location.
 * Bulk loads log and skip broken files, single loads throw SynchronizationException, and saves
 * write only when the bytes changed.
 */
package com.cydevia.synchronizer.proxy.configuration;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.synchronizer.IAction;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.proxy.InternalRepository;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigurationService implements IConfigurationService {
    @NotNull
    private static final String CONFIG_LOCATION = "configurations";
    @NotNull
    private static final String TEMPLATE_LOCATION = "templates";
    @NotNull
    private static final Logger LOG = Logger.getLogger(ConfigurationService.class);
    @NotNull
    private final ITransactionService transactionService;
    @NotNull
    private final IRepositoryService repositoryService;
    @NotNull
    private final InternalRepository repository;
    @NotNull
    private final JAXBContext jaxbContext;

    @Inject
    public ConfigurationService(@NotNull ITransactionService transactionService,
            @NotNull IRepositoryService repositoryService, @Assisted @NotNull InternalRepository repository,
            @NotNull Set<Class<? extends IAction>> actionsClasses) throws JAXBException {
        this.transactionService = transactionService;
        this.repositoryService = repositoryService;
        this.repository = repository;
        // The JAXB context must know every IAction class, because an action such as
        // cydeviaDeleteAction is stored through its interface type. The capacity is one larger to
        // make room for SpecificationConfiguration.
        final Collection<Class> classes = new ArrayList<>(actionsClasses.size() + 1);
        classes.addAll(actionsClasses);
        classes.add(SpecificationConfiguration.class);
        this.jaxbContext = JAXBContext.newInstance(classes.toArray(new Class[classes.size()]));
    }

    // reader without DTD and external entity support
    @NotNull
    private static XMLStreamReader createReader(@NotNull InputStream content) throws XMLStreamException {
        // A new factory is made for each call, and both properties must be set before
        // createXMLStreamReader, because the factory applies them only to readers it creates
        // afterwards.
        final XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory.createXMLStreamReader(content);
    }

    /**
     * The project id and the specification id are not read from the file. They come from the
     * caller (the project and the file name) and are written onto both the Cydevia part and the
     * ReqIF part. The stored XML must therefore contain both parts, or these setters fail on a
     * null.
     */
    @NotNull
    private SpecificationConfiguration unmarschallConfiguration(@NotNull String projectId, @NotNull String id,
            @NotNull InputStream content) throws JAXBException, XMLStreamException {
        // Unmarshallers are not thread-safe, so one is made per call from the shared context.
        final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        // The cast assumes the root element is a SpecificationConfiguration. Any other root type
        // ends in a ClassCastException, which both callers catch like any other load error.
        final SpecificationConfiguration configuration = (SpecificationConfiguration)unmarshaller
                .unmarshal(createReader(content));
        configuration.getCydeviaConfiguration().setProject(projectId);
        configuration.getReqIfConfiguration().setProjectId(projectId);
        configuration.getReqIfConfiguration().setSpecificationId(id);
        return configuration;
    }

    @NotNull
    private ILocation getConfigurationLocation(@NotNull String projectId, @NotNull String id, boolean isForTemplate) {
        // Example: project P, id spec1 and isForTemplate false give P's base location +
        // configurations/spec1.xml. With isForTemplate true the folder is templates instead.
        return getConfigurationsLocation(projectId, isForTemplate ? TEMPLATE_LOCATION : CONFIG_LOCATION)
                .append(id + ".xml");
    }

    @NotNull
    private ILocation getConfigurationsLocation(@NotNull String projectId, @NotNull String location) {
        return repository.getBaseLocation(projectId).append(location);
    }

    @NotNull
    private ILocation getGlobalTemplateLocation(@NotNull String templateName) {
        // Global templates live outside any project: the name base resolves to the global base
        // location + templates/base.xml.
        return repository.getGlobalBaseLocation().append(TEMPLATE_LOCATION).append(templateName + ".xml");
    }

    /**
     * With isMappedToFile set, returns the configurations whose Cydevia space and document match.
     * Otherwise it returns one configuration for each ReqIF file that none of those matching
     * configurations uses.
     */
    @Override
    @NotNull
    public Collection<SpecificationConfiguration> findConfigurations(@NotNull String projectId, @NotNull String space,
            @NotNull String document, boolean isMappedToFile) {
        // All configurations are loaded once and both branches work from that list, because the
        // unmapped case also needs the matching set to know which ReqIF files to leave out.
        final Collection<SpecificationConfiguration> allConfigurations = loadAllConfigurations(projectId);
        final Collection<SpecificationConfiguration> configurationsForDocument = findConfigurationsForDocument(space,
                document, allConfigurations);

        final Collection<SpecificationConfiguration> result;
        if (isMappedToFile) {
            result = configurationsForDocument;
        } else {
            result = findConfiguratonsWithoutDocument(allConfigurations, configurationsForDocument);
        }

        return result;
    }

    @NotNull
    private Collection<SpecificationConfiguration> findConfiguratonsWithoutDocument(
            @NotNull Collection<SpecificationConfiguration> allConfigurations,
            @NotNull Collection<SpecificationConfiguration> configurationsForDocument) {
        final Collection<SpecificationConfiguration> result = new ArrayList<>();

        // First pass: collects every ReqIF file name already used by a configuration for the
        // requested document. A HashSet makes duplicates collapse and lookups constant time.
        final Collection<String> containingFiles = new HashSet<>();
        for (SpecificationConfiguration configuration : configurationsForDocument) {
            containingFiles.add(configuration.getReqIfConfiguration().getFileName());
        }

        // Second pass keeps only the first configuration met for each remaining file name, in load
        // order. Example: A(file x, matching), B(file x), C(file y), D(file y), E(file z) gives
        // [C, E], because x is excluded and D repeats y.
        final Collection<String> includedFiles = new HashSet<>();
        for (SpecificationConfiguration configuration : allConfigurations) {
            final ReqIfConfiguration reqIfConfiguration = configuration.getReqIfConfiguration();
            final String fileName = reqIfConfiguration.getFileName();
            if (!containingFiles.contains(fileName) && !includedFiles.contains(fileName)) {
                includedFiles.add(fileName);
                result.add(configuration);
            }
        }

        return result;
    }

    @NotNull
    private Collection<SpecificationConfiguration> findConfigurationsForDocument(@NotNull String space,
            @NotNull String document, @NotNull Collection<SpecificationConfiguration> allConfigurations) {
        final Collection<SpecificationConfiguration> configurationsForDocument = new ArrayList<>();
        for (SpecificationConfiguration configuration : allConfigurations) {
            final CydeviaProxyConfiguration cydeviaConfiguration = configuration.getCydeviaConfiguration();

            // Space and document must both match, so a configuration matching only one of them is
            // not included.
            final boolean match = ObjectUtils.equalsWithNull(cydeviaConfiguration.getSpace(), space)
                    && ObjectUtils.equalsWithNull(cydeviaConfiguration.getDocument(), document);
            if (match) {
                configurationsForDocument.add(configuration);
            }
        }
        return configurationsForDocument;
    }

    @NotNull
    private Collection<SpecificationConfiguration> loadAllConfigurations(@NotNull String projectId) {
        final ILocation configurationsLocation = getConfigurationsLocation(projectId, CONFIG_LOCATION);
        // When the caller already holds a transaction, this method joins it and leaves it alone.
        // Only a transaction begun here is rolled back in the finally block, and rollback is
        // enough because nothing is written.
        final boolean isNestedTx = transactionService.txExists();
        if (!isNestedTx) {
            transactionService.beginTx();
        }
        final Collection<SpecificationConfiguration> allConfigurations = new ArrayList<>();
        try {
            final IRepositoryReadOnlyConnection connection = repositoryService
                    .getReadOnlyConnection(configurationsLocation);
            // A project without a configurations folder yields an empty list rather than an error.
            if (connection.exists(configurationsLocation)) {
                final Collection<ILocation> configurations = connection.getSubLocations(configurationsLocation, false);
                for (ILocation configurationLocation : configurations) {
                    final String fileName = configurationLocation.getLastComponent();
                    // Only .xml entries are read, and other entries are ignored.
                    if (fileName.endsWith(".xml")) {
                        // The id is the file name without its four-character .xml suffix, so
                        // spec1.xml gives spec1. This id then becomes the ReqIF specification id
                        // in unmarschallConfiguration.
                        final String configurationId = fileName.substring(0, fileName.length() - 4);
                        try (InputStream content = connection.getContent(configurationLocation)) {
                            final SpecificationConfiguration configuration = unmarschallConfiguration(projectId,
                                    configurationId, content);
                            allConfigurations.add(configuration);
                        } catch (Exception e) {
                            LOG.error("Error loading ReqIF configuration "
                                    + configurationLocation.getLocationPath(), e);
                        }
                    }
                }
            }
        } finally {
            if (!isNestedTx) {
                transactionService.rollbackTx();
            }
        }
        return allConfigurations;
    }

    @Override
    @Nullable
    public SpecificationConfiguration loadConfiguration(@NotNull String projectId, @NotNull String id) {
        final ILocation configurationLocation = getConfigurationLocation(projectId, id, false);

        // The same join-or-begin transaction rule as in loadAllConfigurations applies here.
        final boolean isNestedTx = transactionService.txExists();
        if (!isNestedTx) {
            transactionService.beginTx();
        }
        try {
            final IRepositoryReadOnlyConnection connection = repositoryService
                    .getReadOnlyConnection(configurationLocation);
            // A missing file returns null, and the finally block still rolls back a transaction
            // begun here.
            if (!connection.exists(configurationLocation)) {
                return null;
            }

            try (InputStream content = connection.getContent(configurationLocation)) {
                return unmarschallConfiguration(projectId, id, content);
            }
        } catch (Exception e) {
            throw new SynchronizationException("Failed to load configuration: " + e.getLocalizedMessage(), e);
        } finally {
            if (!isNestedTx) {
                transactionService.rollbackTx();
            }
        }
    }

    @Override
    public void saveConfigurationAsTemplate(@Nullable String projectId, @NotNull String templateName,
            @NotNull SpecificationTemplate configuration) {
        final ILocation configurationLocation;
        // A null project selects the global template folder. Otherwise the template goes to the
        // project's templates folder as templateName.xml.
        if (projectId == null) {
            configurationLocation = getGlobalTemplateLocation(templateName);
        } else {
            configurationLocation = getConfigurationLocation(projectId, templateName, true);
        }
        saveConfigurationInternal(configurationLocation, configuration);
    }

    @Override
    public void saveConfiguration(@NotNull String projectId, @NotNull String id,
            @NotNull SpecificationConfiguration configuration) {
        // Configurations always go to the project's configurations folder as id.xml, the same
        // location loadConfiguration reads back.
        final ILocation configurationLocation = getConfigurationLocation(projectId, id, false);

        saveConfigurationInternal(configurationLocation, configuration);
    }

    private void saveConfigurationInternal(@NotNull ILocation location, @NotNull SpecificationTemplate configuration) {
        try {
            final boolean isNestedTx = transactionService.txExists();
            // failed starts true and is cleared only after every step has succeeded, so an
            // exception before that point ends a transaction begun here with failed set.
            boolean failed = true;
            if (!isNestedTx) {
                transactionService.beginTx();
            }
            try {
                final IRepositoryConnection connection = repositoryService.getConnection(location);

                // Marshalling happens before any read or write, so a configuration that cannot be
                // serialized leaves the repository untouched.
                final byte[] configurationContent = marshallConfiguration(configuration);

                // The file is written only when it is missing or its bytes differ. Because the
                // comparison is byte by byte, a file with the same data but other formatting or
                // whitespace is rewritten.
                boolean updateContent = !connection.exists(location);
                if (!updateContent) {
                    // The existing stream is closed before setContent runs.
                    try (InputStream existing = connection.getContent(location)) {
                        updateContent = !IOUtils.contentEquals(existing,
                                new ByteArrayInputStream(configurationContent));
                    }
                }

                if (updateContent) {
                    // Parent folders are created first, so the first save into a new project or
                    // template folder succeeds.
                    connection.makeFolders(location.getParentLocation());
                    connection.setContent(location, new ByteArrayInputStream(configurationContent));
                }
                failed = false;
            } finally {
                if (!isNestedTx) {
                    transactionService.endTx(failed);
                }
            }
        } catch (Exception e) {
            throw new SynchronizationException("Failed to save ReqIF configuration.", e);
        }
    }

    @NotNull
    private byte[] marshallConfiguration(@NotNull SpecificationTemplate template) {
        final ByteArrayOutputStream out;
        try {
            final Marshaller marshaller = jaxbContext.createMarshaller();
            // Formatted output makes the saved XML indented, and this is the layout that
            // saveConfigurationInternal compares against.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            out = new ByteArrayOutputStream();
            marshaller.marshal(template, out);
        } catch (Exception e) {
            throw new SynchronizationException("Failed to marshall configuration.", e);
        }

        return out.toByteArray();
    }

    @Override
    @NotNull
    public Collection<SpecificationTemplate> loadTemplates(@Nullable String projectId) {
        // A project id reads that project's templates. Null reads the global ones, whose names get
        // a localized suffix.
        if (projectId != null) {
            return getTemplates(getConfigurationsLocation(projectId, TEMPLATE_LOCATION), false);
        }

        return getTemplates(repository.getGlobalBaseLocation().append(TEMPLATE_LOCATION), true);
    }

    @NotNull
    private Collection<SpecificationTemplate> getTemplates(@NotNull ILocation templateLocation, boolean isGlobal) {
        // The same join-or-begin transaction rule applies: a transaction begun here is rolled
        // back, since templates are only read.
        final boolean isNestedTx = transactionService.txExists();
        if (!isNestedTx) {
            transactionService.beginTx();
        }
        final Collection<SpecificationTemplate> templates = new ArrayList<>();
        try {
            final IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(
                    templateLocation);
            if (connection.exists(templateLocation)) {
                final Collection<ILocation> configurations = connection.getSubLocations(templateLocation, false);
                for (ILocation configurationLocation : configurations) {
                    final String fileName = configurationLocation.getLastComponent();
                    if (fileName.endsWith(".xml")) {
                        // The template name is the file name without .xml. For global templates a
                        // localized string is appended, so base.xml becomes base followed by that
                        // string.
                        String templateName = fileName.substring(0, fileName.length() - 4);
                        if (isGlobal) {
                            templateName = templateName + Localization.getString("dialog.reqif.mainConfiguration.global");
                        }
                        try (InputStream content = connection.getContent(configurationLocation)) {
                            final SpecificationTemplate configuration = unmarschallTemplate(templateName, content);
                            templates.add(configuration);
                        } catch (Exception e) {
                            LOG.error("Error loading ReqIF configuration "
                                    + configurationLocation.getLocationPath(), e);
                        }
                    }
                }
            }
        } finally {
            if (!isNestedTx) {
                transactionService.rollbackTx();
            }
        }
        return templates;
    }

    @NotNull
    private SpecificationTemplate unmarschallTemplate(@NotNull String templateName,
            @NotNull InputStream content) throws JAXBException, XMLStreamException {
        final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        final SpecificationTemplate configuration = (SpecificationTemplate)unmarshaller
                .unmarshal(createReader(content));
        // The name comes from the file name, not from the XML, so any name stored in the file is
        // replaced on every load.
        configuration.setTemplateName(templateName);
        return configuration;
    }
}
