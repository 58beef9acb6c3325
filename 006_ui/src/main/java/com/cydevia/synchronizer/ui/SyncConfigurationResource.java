/*
 * Serves REST endpoints that list, read, create, update and delete sync pairs and connections, run
 * a sync pair as a background job, and report whether the caller may modify the configuration.
 * Every path starts with a scope segment, either "global" or "projects/{id}"; getProjectId turns
 * it into a project id, or null for global, and each handler passes that to the configuration
 * helper. Reads load the configuration with false, while deletes and execution load it with true,
 * and the deletes save it back. The constructor fills the fields from the global injector before
 * any handler runs.
 */
package com.cydevia.synchronizer.ui;

import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.security.AdministrationPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.synchronizer.ISyncJobUnit;
import com.cydevia.synchronizer.ISynchronizationService;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.SynchronizationJobUnit;
import com.cydevia.synchronizer.configuration.ConfigurationHelper;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.configuration.ISyncConfiguration;
import com.cydevia.synchronizer.configuration.ISyncPair;
import com.cydevia.synchronizer.internal.configuration.SyncConfiguration;

import java.util.Collection;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * REST Service for providing rest services to configure and execute {@link ISyncPair}s
 * and to maintain the available {@link IConnection} definitions.
 */
@Path("/{scope : global|projects/[^/]+}")
@Produces(MediaType.APPLICATION_JSON)
public class SyncConfigurationResource {
	
	
	/**
	 * Prefix stripped from project scopes; its length, 9, is the index where the project id
	 * starts.
	 */
	final static String PROJECTS = "projects/";
	
	@Inject
	private ConfigurationHelper	configurationHelper;

	@Inject
	private IJobService	jobService;

	@Inject
	private IContextService	contextService;
	
    @Inject
    private ISynchronizationService synchronizationService;
    
    @Inject
    private ISecurityService securityService;
	

	/**
	 * Default constructor.
	 * An injector will inject required instances after successful construction.
	 */
	public SyncConfigurationResource() {
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}

	/**
	 * Sub resource to access {@link ISyncPair}s for a given context.
	 * Context is mapped to the project id. An id of <code>null</code> is mapped to the global context.
	 * 
	 * @param scope {@link ISyncPair}s are either available globally ("global") or within a given 
	 * project ("projects/{project id}")
	 * @return a collection containing all {@link ISyncPair}s in the given context.
	 */
	@GET
	@Path("/sync_pairs")
	@Produces(MediaType.APPLICATION_JSON)
	public SyncPairList getSyncPairs(@PathParam("scope") String scope) {
		ISyncConfiguration configuration = configurationHelper.loadConfiguration(getProjectId(scope), false);
		return new SyncPairList( configuration.getSyncPairs().values());
	}

	/**
	 * Sub resource to access a single {@link ISyncPair} by its id.
	 */
	@GET
	@Path("/sync_pairs/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ISyncPair getSyncPair(@PathParam("scope") String scope, @PathParam("id") String id) {
		return loadSyncPair(getProjectId(scope), id);
	}

	/**
	 * Shared lookup for a single pair; a missing id ends in NotFoundException instead of a null
	 * return, which is why the result can be marked not null.
	 */
	@NotNull
	private ISyncPair loadSyncPair(@Nullable String projectId, @NotNull String id) {
		ISyncConfiguration configuration = configurationHelper.loadConfiguration(projectId, false);
		ISyncPair syncPair = configuration.getSyncPairs().get(id);
		expectSyncPairNotNull(id, syncPair);
		return syncPair;
	}

	@GET
	@Path("/sync_pairs/{id}/lastJobId")
	@Produces(MediaType.TEXT_PLAIN)
	public String doGetLastJob(@PathParam("scope") String scope, @PathParam("id") String id) {
		// Unlike the other pair endpoints, this one does not check that the pair exists before the
		// static lookup by project id and pair id.
		return SynchronizationJobUnit.getLastExecutionJobId(getProjectId(scope), id);
	}

	private void expectSyncPairNotNull(String id, ISyncPair syncPair) {
		if (syncPair == null)
			throw new NotFoundException("Synchronization Pair configuration '" + id + "' not found.");
	}

	@PUT
	@Path("/sync_pairs/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public void updateSyncPair(@PathParam("scope") String scope, @PathParam("id") String id,
			ISyncPair syncPair) {
		// A false result from the helper is reported as not found.
		if (configurationHelper.update(syncPair, getProjectId(scope), id) == false) {
			throw new NotFoundException("Synchronization Pair configuration '" + id + "' not found.");
		}
	}

	@DELETE
	@Path("/sync_pairs/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public void deleteSyncPair(@PathParam("scope") String scope, @PathParam("id") String id) {
		String projectId = getProjectId(scope);
		// Existence is checked before removal, so a missing id yields not found instead of saving
		// an unchanged configuration; the save must follow the removal for it to persist.
		SyncConfiguration configuration = configurationHelper.loadConfiguration(projectId, true);
		ISyncPair syncPair = configuration.getSyncPairs().get(id);
		expectSyncPairNotNull(id, syncPair);
		configuration.removeSyncPair(id);
		configurationHelper.saveConfiguration(projectId, configuration);
	}

	@POST
	@Path("/sync_pairs")
	@Produces(MediaType.APPLICATION_JSON)
	public void createSyncPair(@PathParam("scope") String scope, ISyncPair syncPair) {
		String projectId = getProjectId(scope);
		// A false result from the helper is answered with 409 Conflict.
		boolean success = configurationHelper.create(syncPair, projectId);
		if (!success) {
            throw new WebApplicationException(Status.CONFLICT);
		}
	}

	@POST
	@Path("/sync_pairs/{id}/execute")
	@Produces(MediaType.APPLICATION_JSON)
	public void doExecute(@PathParam("scope") String scope, @PathParam("id") String id) {
		String projectId = getProjectId(scope);
		// The configuration is loaded only to confirm the pair exists; the job receives the pair
		// id, not the object.
		SyncConfiguration configuration = configurationHelper.loadConfiguration(projectId, true);
		ISyncPair syncPair = configuration.getSyncPairs().get(id);
		expectSyncPairNotNull(id, syncPair);
		try {
			// Creates a job unit from the factory registered as "synchronizer", named by a
			// localized message containing the pair id, and casts it to ISyncJobUnit, so that
			// factory must produce that type.
			ISyncJobUnit syncJobUnit = (ISyncJobUnit) jobService.getJobUnitRepository().getJobUnitFactory("synchronizer").createJobUnit(Localization.getString("synchronizer.manulalSync", id));
			// The scope's context id decides which context the job gets; global scope passes a
			// null project id.
			IContext context = contextService.getContextforId(configurationHelper.loadContextId(projectId));
			syncJobUnit.setScope(context);
			syncJobUnit.setSyncPair(id);

			// The job is spawned with a null second argument and then scheduled; the handler
			// returns no result of the run.
			IJob job = jobService.getJobManager().spawnJob(syncJobUnit, null);
			job.schedule();
		} catch (GenericJobException e) {
			// Job failures become 500 responses with the exception message as the body.
			throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build());
		}
	}

	
	@GET
	@Path("/connections")
	public Collection<IConnection> getConnections(@PathParam("scope") String scope) {
		ISyncConfiguration configuration = configurationHelper.loadConfiguration(getProjectId(scope), false);
		return configuration.getConnections().values();
	}

	@PUT
	@Path("connections/{id}")
	public void updateConnection(@PathParam("scope") String scope, @PathParam("id") String id, IConnection connection) {
	    String projectId = getProjectId(scope);
	    // The check runs before anything is saved, so an invalid connection leaves the
	    // configuration untouched.
	    checkConnection(connection);
		// The third argument marks an update (true) as opposed to a create (false); here a false
		// result means the connection did not exist.
		boolean connectionExist = configurationHelper.saveOrActivateConnection(connection, projectId, true);
		
		if (!connectionExist) {
		    throw new NotFoundException("Connection with ID " + id + " does not exist.");
		}
	}
	
	@POST
	@Path("connections")
	public void createConnection(@PathParam("scope") String scope, IConnection connection) {
	    String projectId = getProjectId(scope);
	    checkConnection(connection);
		// On create, a false result is reported as 409 Conflict.
		boolean saved = configurationHelper.saveOrActivateConnection(connection, projectId, false);
		
		if (!saved) {
			throw new WebApplicationException(Status.CONFLICT);
		}
	}
	
	/**
	 * A null result from the service means the connection passed; any other string is the error
	 * text, thrown as SynchronizationException, which SynchronizerExceptionMapper turns into a 400
	 * response.
	 */
	public void checkConnection(IConnection connection) {
	    String checkResult = synchronizationService.checkConnection(connection);
	    if (checkResult != null)
	        throw new SynchronizationException(checkResult);
	}
	
	@DELETE
	@Path("/connections/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public void deleteConnection(@PathParam("scope") String scope, @PathParam("id") String id) {
		String projectId = getProjectId(scope);
		SyncConfiguration configuration = configurationHelper.loadConfiguration(projectId, true);
		// Missing ids are rejected before removal, as in deleteSyncPair, and the changed
		// configuration is saved afterwards.
		if (configuration.getConnections().get(id) == null) {
		    throw new NotFoundException("Connection with ID " + id + " does not exist.");
		}
		
		configuration.removeConnection(id);
		configurationHelper.saveConfiguration(projectId, configuration);
	}

	@GET
	@Path("/canModifyConfiguration")
	public boolean canModifyConfiguration(@PathParam("scope") String scope) {
	    String projectId = getProjectId(scope);
	    // Checks the administration "modify" permission against the context id resolved for this
	    // scope.
	    return securityService.hasPermission(AdministrationPermission.forAction("modify"), configurationHelper.loadContextId(projectId));
	}
	
	@Nullable
	private String getProjectId(@NotNull String scope) {
		// Example: "projects/abc" yields "abc"; "global" fails the prefix test and yields null,
		// which stands for the global context.
		if (scope.startsWith(PROJECTS)) {
			return scope.substring(PROJECTS.length());
		}
		return null;
	}

}
