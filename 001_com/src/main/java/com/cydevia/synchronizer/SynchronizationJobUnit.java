/*
 * Runs sync pairs as a platform job bound to a project scope. activate rejects non-project scopes,
 * adds the named sync pair to the configuration list, fails if the list is still empty and records
 * this job's id under a project/pair key. runInternal hands the list to a
 * MultiSynchronizationContext and turns its error and warning flags into the job status.
 */
package com.cydevia.synchronizer;

import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.synchronizer.configuration.ISyncPair;
import com.cydevia.synchronizer.internal.JobLoggerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SynchronizationJobUnit extends AbstractJobUnit implements ISyncJobUnit {

	private final @NotNull ISynchronizationService synchronizationService;
	private String syncPair;
	
	private @NotNull Collection<ISyncPair> configurations = new ArrayList<ISyncPair>();
	/**
	 * Shared by all instances and keyed as context name, slash, pair name, e.g. "projA/pair1"; a
	 * later activation for the same key overwrites the earlier job id, and entries are never
	 * removed.
	 */
	private @NotNull static final Map<String, String> lastJobId = new HashMap<String, String>();
	private boolean hasFinished;
	
	public SynchronizationJobUnit(@NotNull String id,
			@NotNull IJobUnitFactory factory,
			@NotNull ISynchronizationService synchronizationService) {
		super(id, factory);
		this.synchronizationService = synchronizationService;
	}

	@Nullable
	public String getSyncPair() {
		return syncPair;
	}

	@Override
	public void setSyncPair(@NotNull String syncPair) {
		this.syncPair = syncPair;
	}

	@Override
	public void activate() throws GenericJobException {
		super.activate();
		
		if(this.getScope().getNature() != ContextNature.PROJECT_NATURE) {
			throw new GenericJobException(Localization.getString("synchronizer.jobNotProjectScope"));
		}

		// A pair loaded here is appended to anything setConfiguration supplied; a null load is
		// dropped and only the emptiness check below reacts to it.
		if(getSyncPair() != null) {
			ISyncPair loadedSyncPair = synchronizationService.loadSyncPair(this.getScope().getId(), this.syncPair);
			if (loadedSyncPair != null)
				configurations.add(loadedSyncPair);
		}
		
		if(configurations.isEmpty()) {
			throw new GenericJobException(Localization.getString("synchronizer.jobMissingSyncPair"));
		}

		// Built from getSyncPair(), so with no pair name set the key ends in "/null".
		lastJobId.put(this.getScope().getId().getContextName()+"/"+getSyncPair(), this.getJob().getId());
	}
	
	@Override
	protected IJobStatus runInternal(IProgressMonitor progressMonitor) {
		MultiSynchronizationContext multiSynchronizationContext =
			new MultiSynchronizationContext(synchronizationService, new JobLoggerAdapter(getLogger()));
		multiSynchronizationContext.execute(configurations, this.getScope().getId(), progressMonitor);

		IJobStatus result;
		
		// Errors outrank warnings; a run with only warnings still reports OK, but with a message.
		if(multiSynchronizationContext.hasErrors()) {
			result = getStatusFailed(Localization.getString("synchronizer.jobCompletedWithError"), null);
		} else if(multiSynchronizationContext.hasWarnings()) {
			result = getStatusOK(Localization.getString("synchronizer.syncCompletedWithErrors"));
		} else {
			result = getStatusOK(null);
		}
		
		// Reached only on normal completion; if execute throws, hasFinished stays false.
		this.hasFinished = true;
		return result;		
	}
	
	/**
	 * projectId must be the context name used in activate, or the lookup misses and returns null.
	 */
	public static String getLastExecutionJobId(String projectId, String syncPair) {
		return lastJobId.get(projectId+"/"+syncPair);	
	}

	@Override
	public void setConfiguration(@NotNull Collection<ISyncPair> configurations) {
		this.configurations = configurations;
	}

	@Override
	public boolean hasFinished() {
		return hasFinished;
	}

	/* One unit of work per configuration, plus one. */
	@Override
	public int getWorkLength() {
		return configurations.size() + 1;
	}
}
