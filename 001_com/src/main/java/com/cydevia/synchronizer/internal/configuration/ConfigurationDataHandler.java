/*
 * Reads and writes the synchronizer configuration as XML through JAXB, on top of the repository
 * data handler base class. Reading turns each location's stream into a LoadContext: JAXB adapters
 * bound to that context stamp the location's project id onto objects and record proxy
 * configurations. Connection references are resolved loosely per location, with unresolved ones
 * kept. mergeData folds LoadContext results into one, and readLocations then resolves references
 * strictly. Writing marshals the given object to an in-memory buffer and passes the bytes to the
 * base class.
 */
package com.cydevia.synchronizer.internal.configuration;

import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.synchronizer.internal.SynchronizationService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class ConfigurationDataHandler extends AbstractDataHandler {

    private SynchronizationService synchronizationService;

    @Inject
    public void setSynchronizationService(SynchronizationService synchronizationService) {
        this.synchronizationService = synchronizationService;
    }

    private IContextService contextService;

    @Inject
    public void setContextService(IContextService contextService) {
        this.contextService = contextService;
    }

    public ConfigurationDataHandler() {
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    /**
     * Expects both arguments to be LoadContext instances, as processData returns; the single
     * context's pairs and connections go into the previous one, replacing entries with the same
     * id, and the previous object is returned.
     */
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        LoadContext singleLoadContext = (LoadContext) singleConf;
        LoadContext previousLoadContext = (LoadContext) previousResult;
        previousLoadContext.merge(singleLoadContext);
        return previousLoadContext;
    }

    @Override
    public void writeLocation(ILocation location, Object data, @SuppressWarnings("rawtypes") IDataHandlerContext context) {
        ByteArrayOutputStream out;
        try {
            // The context is built per call from loadContextClasses, so classes the
            // synchronization service reports later are picked up.
            JAXBContext jaxbContext = JAXBContext.newInstance(loadContextClasses());
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // A fresh context gives the marshaller adapters that carry this location's project id;
            // ProjectAwareAdapter.marshal stamps it on IProjectAware objects as they are written,
            // and the tracker passes values through unchanged.
            LoadContext loadContext = new LoadContext(loadProjectId(location));
            marshaller.setAdapter(LoadContext.ProjectAwareAdapter.class, loadContext.getProjectAwareAdapter());
            marshaller.setAdapter(LoadContext.ProxyConfigurationTracker.class, loadContext.getProxyConfigurationTracker());
            out = new ByteArrayOutputStream();
            marshaller.marshal(data, out);
        } catch (Exception e) {
            // Any marshalling failure, including one from building the context, is rethrown tied
            // to the target location, so nothing reaches the base writer.
            throw new RepositoryConfigurationException(location, "Failed to marshall configuration", e);
        }
        super.writeLocation(location, new ByteArrayInputStream(out.toByteArray()), context);
    }

    /**
     * SyncConfiguration is the root, and connections are mapped with element type Object, so the
     * concrete configuration and connection classes from the synchronization service must be known
     * to JAXB for them to be bound.
     */
    private Class<?>[] loadContextClasses() {
        LinkedList<Class<?>> contextClasses = new LinkedList<Class<?>>();
        contextClasses.add(SyncConfiguration.class);
        contextClasses.addAll(synchronizationService.getConfigurationClasses());
        contextClasses.addAll(synchronizationService.getConnectionClasses());
        return contextClasses.toArray(new Class<?>[contextClasses.size()]);
    }

    protected InputStream processConfig(Object config) throws Exception {
        // Fails with a ClassCastException unless the configuration object is already an
        // InputStream.
        return (InputStream) config;
    }

    protected Object processData(InputStream in, ILocation location) throws Exception {
        LoadContext loadContext = new LoadContext(loadProjectId(location));
        JAXBContext jaxbContext = JAXBContext.newInstance(loadContextClasses());
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        unmarshaller.setAdapter(LoadContext.ProjectAwareAdapter.class, loadContext.getProjectAwareAdapter());
        unmarshaller.setAdapter(LoadContext.ProxyConfigurationTracker.class, loadContext.getProxyConfigurationTracker());
        // Adapters must be set before unmarshal, because they fill the context's proxy list while
        // parsing, and injectConnections reads that list.
        loadContext.setConfiguration((SyncConfiguration) unmarshaller.unmarshal(in));
        // Non-strict here: a connection id not defined in this same location keeps its
        // placeholder, so a connection defined in another location can still resolve it after
        // merging.
        loadContext.injectConnections(false);
        return loadContext;
    }

    private String loadProjectId(ILocation location) {
        IContext context = contextService.getLocationContext(location, true);
        // Any non-project context yields null, which makes ProjectAwareAdapter skip stamping and
        // makes the tracker set a null project.
        if (context.getNature() != ContextNature.PROJECT_NATURE)
            return null;
        return context.getId().getContextName();
    }

    @Override
    public Object readLocations(@SuppressWarnings("rawtypes") List locations, @SuppressWarnings("rawtypes") IDataHandlerContext context) {
        LoadContext loadContext = (LoadContext) super.readLocations(locations, context);
        // Strict pass over the merged result: any placeholder whose id is still not among the
        // merged connections is set to null. A null result from the base class is returned as is.
        if (loadContext != null)
            loadContext.injectConnections(true);
        return loadContext;
    }

}
