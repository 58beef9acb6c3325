package com.cydevia.synchronizer.ui;

import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.ISynchronizationService;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.configuration.ConfigurationHelper;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.configuration.IProjectAware;
import com.cydevia.synchronizer.configuration.ISyncConfiguration;
import com.cydevia.synchronizer.mapping.FieldType;
import com.cydevia.synchronizer.mapping.MappingFactory;
import com.cydevia.synchronizer.mapping.TranslatorRegistry;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.IProxyMetadata;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.ProxyMetaData;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Rest service for {@link IProxyMetadata}
 */
@Path("/proxyInstance")
public class MetaDataResource {

    @Inject
    private ISynchronizationService synchronizationService;
    @Inject
    private ConfigurationHelper configurationHelper;
    @Inject
    private MappingFactory mappingFactory;
    @Inject
    private TranslatorRegistry translatorRegistry;
    @Inject
    private ISynchronizationContext context;

    /**
     * Default constructor
     */
    public MetaDataResource() {
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    /**
     * Entry point for ui interaction via rest service.
     * This method will create a new {@link IProxy} instance based on the given {@link IProxyConfiguration}
     * and the given {@link IConnection}.
     * A Link between the temporary http session and the created {@link IProxy} instance is established.
     */
    @Path("/")
    @POST
    @Produces(MediaType.TEXT_PLAIN)
    public String createTemporaryProxy(@Context HttpServletRequest req, IProxyConfiguration configuration,
            @QueryParam("projectId") String projectId) {
        if (configuration instanceof IProjectAware) {
            ((IProjectAware) configuration).setProject(projectId);
        }

        IConnection connection = configuration.getConnection();
        if (connection != null) {
            ISyncConfiguration syncConfiguration = configurationHelper.loadConfiguration(projectId, false);
            IConnection savedConnection = syncConfiguration.getConnections().get(connection.getId());

            // take connection from configuration, since only id is available.
            configuration.setConnection(savedConnection);
        }

        IProxy instance;
        try {
            instance = synchronizationService.newProxy(configuration);
        } catch (SynchronizationException e) {
            context.getLogger().info("Failed to load proxy.", e);
            throw e;
        } catch (Exception e) {
            context.getLogger().info("Failed to load proxy.", e);
            throw new SynchronizationException("Unexpected Error: " + e.toString());
        }
        String uuid = UUID.randomUUID().toString();
        req.getSession().setAttribute(uuid, instance);
        return uuid;
    }

    /**
     * Entry point for the ui to load the defined types based on a given {@link IProxy} instance.
     * The {@link IProxy} is located via the temporary http session for the current request and
     * therefore created via {@link #createTemporaryProxy(HttpServletRequest, IProxyConfiguration, String)}.
     * 
     * @return a collection of {@link Option}
     */
    @Path("/{proxyInstance}/metadata/types")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<Option> loadTypes(@Context HttpServletRequest req,
            @PathParam("proxyInstance") String instanceUUID) {
        IProxy proxy = (IProxy) req.getSession().getAttribute(instanceUUID);
        if (proxy == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return proxy.getDefinedTypes();
    }

    /**
     * Entry point for the ui to load the defined fields based on a given {@link IProxy} instance.
     * The {@link IProxy} is located via the temporary http session for the current request and
     * therefore created via {@link #createTemporaryProxy(HttpServletRequest, IProxyConfiguration, String)}.
     */
    @Path("/{proxyInstance}/metadata")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public IProxyMetadata loadMetadat(@Context HttpServletRequest req, @PathParam("proxyInstance") String instanceUUID) {
        IProxy proxy = (IProxy) req.getSession().getAttribute(instanceUUID);
        if (proxy == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        Collection<FieldDefinition> commonFields = mappingFactory.loadCommonFields(proxy);
        Map<String, Collection<FieldDefinition>> definedFields = new HashMap<String, Collection<FieldDefinition>>();

        Collection<FieldType> allTypes = new HashSet<FieldType>();
        loadTypes(commonFields, allTypes);

        for (Option type : proxy.getDefinedTypes()) {
            String typeId = type.getId();
            Collection<FieldDefinition> definedTypeFields = proxy.getDefinedFields(typeId);
            definedFields.put(typeId, definedTypeFields);
            loadTypes(definedTypeFields, allTypes);
        }

        Map<FieldType, Collection<FieldType>> compatibleFieldsFrom = new HashMap<FieldType, Collection<FieldType>>();
        for (FieldType fieldType : allTypes) {
            Collection<FieldType> fields = translatorRegistry.getCompatibleFieldsFrom(fieldType);
            compatibleFieldsFrom.put(fieldType, fields);
        }

        return new ProxyMetaData(proxy.getDefinedTypes(), proxy.isHierarchySupported(),
                commonFields, definedFields, compatibleFieldsFrom);
    }

    /**
     * Inserts all {@link FieldType} of the given {@link FieldDefinition}s into the given {@link FieldType} collection.
     */
    private void loadTypes(Collection<FieldDefinition> fieldDefinitions, Collection<FieldType> allTypes) {
        for (FieldDefinition fieldDefinition : fieldDefinitions) {
            allTypes.add(new FieldType(fieldDefinition.getType(), fieldDefinition.isMultiValued()));
        }
    }
}
