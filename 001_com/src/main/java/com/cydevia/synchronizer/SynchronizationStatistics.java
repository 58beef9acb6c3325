/*
 * Per-side counters and flags for a synchronization task; MultiSynchronizationContext ORs
 * hasErrors and hasWarnings across tasks to set the job status.
 */
package com.cydevia.synchronizer;

public interface SynchronizationStatistics {
	public abstract boolean hasErrors();

	public abstract boolean hasWarnings();

	public abstract void setHasWarnings();

	public abstract int getFailedToUpdate();

	public abstract int getUpdatedWithError();

	public abstract int getUpdated();

	public abstract int getFailedToCreate();

	public abstract int getCreatedWithError();

	public abstract int getCreated();
}
