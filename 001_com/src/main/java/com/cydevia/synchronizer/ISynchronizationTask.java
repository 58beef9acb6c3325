package com.cydevia.synchronizer;

import com.cydevia.synchronizer.model.IProxy;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A single synchronization between a left and right proxy; call close after execute, even when
 * execute throws.
 */
public interface ISynchronizationTask  {
	public void execute();
	/**
	 * Reruns only the given item IDs per side, as supplied by the dependency manager after a first
	 * pass.
	 */
	public void execute(Collection<String> leftResolve, Collection<String> rightResolve);
	/**
	 * Statistics are read after execute, including after a failed execute.
	 */
	public SynchronizationStatistics getLeftStatistics();
	public SynchronizationStatistics getRightStatistics();
	public void setLeftDeleteAction(IAction action);
	public void close();
	/**
	 * Returns the system id of the left project.
	 * @return the left system Id
	 */
	public @NotNull String getLeftSystemId();
	/**
	 * Returns the system id of the right project.
	 * @return the right system Id
	 */
	public @NotNull String getRightSystemId();
	/**
	 * Configure these before execute.
	 */
	public void setReAddMissingOnRight(boolean reAddMissingOnRight);
	public void setDeleteOutOfscopeItems(boolean deleteOutOfscopeItems);
	public @NotNull IProxy getLeftProxy();
	public @NotNull IProxy getRightProxy();
	public @NotNull IMapping getMapping();
	/**
	 * Plug in one or more post processing actions.
	 * @param postProcessingActions the actions to add.
	 */
	public void addPostProcessingActions(@NotNull Collection<IPostProcessingAction> postProcessingActions);
	public @NotNull ISynchronizationResult getLeftResult();
	public @NotNull ISynchronizationResult getRightResult();
    public @NotNull ILogger getLogger();
}
