package com.cydevia.synchronizer;

import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.synchronizer.configuration.ISyncPair;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Class for managing multiple synchronization runs.
 * Default usage: new MultiSynchronizationContext(synchronizationService, logger).execute(configurations, contextId, progressMonitor);
 */
public class MultiSynchronizationContext {
	
	/**A configuration - task pair*/
	private static class ConfigurationTaskPair {
		/**
		 * Keeps the pair so a retry task can be rebuilt from the same configuration.
		 */
		public ConfigurationTaskPair(@NotNull ISyncPair configuration, @NotNull ISynchronizationTask task) {
			super();
			this.configuration = configuration;
			this.task = task;
		}
		@NotNull final public ISyncPair configuration;
		@NotNull final public ISynchronizationTask task; 		 
	}

	/**
	 * Collection of all synchronization tasks created by this context.
	 */
	final private @NotNull Collection<ISynchronizationTask> tasks = new ArrayList<ISynchronizationTask>();

	final private @NotNull ISynchronizationService synchronizationService;
	final private @NotNull ILogger logger;

	/*
	 * Flag for marking one or more synchronizations with warnings in their statistics
	 */
	private boolean hasWarnings;

	/*
	 * Flag for marking one or more synchronizations with errors in their statistics
	 */
	private boolean hasErrors;

	public MultiSynchronizationContext(@NotNull ISynchronizationService synchronizationService, @NotNull ILogger logger) {
		super();
		this.synchronizationService = synchronizationService;
		this.logger = logger;
	}

	/**
	 * Execute the synchronizations described by multiple sync pairs.
	 * @param syncPairs
	 * @param contextId
	 * @param progressMonitor
	 */
	public void execute(
			@NotNull Collection<ISyncPair> syncPairs,
			@NotNull IContextId contextId,
			@NotNull IProgressMonitor progressMonitor) {
		// The logger and dependency manager must be in place before any task runs, so the tasks of
		// this run share them; both are undone in the outer finally.
		ISynchronizationContext synchronizationContext = synchronizationService.getSynchronizationContext();
		synchronizationContext.setLogger(logger);
		synchronizationContext.initializeDependencyManager();
		try {
			Collection<ConfigurationTaskPair> configurationTaskPairs = new ArrayList<MultiSynchronizationContext.ConfigurationTaskPair>(syncPairs.size());

			// First pass: each sync pair runs exactly once, in collection order.
			for (ISyncPair configuration : syncPairs) {
				ISynchronizationTask task = synchronizationService.createSynchronizationTask(configuration, contextId);
				tasks.add(task);
				configurationTaskPairs.add(new ConfigurationTaskPair(configuration, task));

				// One progress unit per pair is reported here; retries report none.
				progressMonitor.subTask(String.format("Synchronizing to %s.", task.getRightProxy().getTargetName()));
				// The finally block records statistics and closes the task even if execute throws;
				// the exception still propagates, skipping later pairs and the whole retry pass.
				try {
					task.execute();
				} finally {
					checkTaskResults(task);
					task.close();
					progressMonitor.worked(1);
				}
			}

			// The retry pass starts only after every pair has run, so resolved dependencies
			// reflect all first-pass tasks.
			final IDependencyManager dependencyManager = synchronizationContext.getDependencyManager();
			if (dependencyManager == null) {
				throw new RuntimeException("UnexpectedError: Dependency manager was null after initialization.");
			}
			for (ConfigurationTaskPair configurationTaskPair : configurationTaskPairs) {
				final ISynchronizationTask task = configurationTaskPair.task;
				final Collection<String> leftToResolve = dependencyManager.getResolvedDependencies(task, task.getLeftSystemId());
				final Collection<String> rightToResolve = dependencyManager.getResolvedDependencies(task, task.getRightSystemId());
				// A retry happens only when at least one side has resolved IDs; it uses a fresh
				// task from the same configuration.
				if (!leftToResolve.isEmpty() || !rightToResolve.isEmpty()) {
					logger.info("Resynchronizing items with resolved dependencies.");
					logger.debug("Left: " + leftToResolve);
					logger.debug("Right: " + rightToResolve);
					ISynchronizationTask retryTask = synchronizationService.createSynchronizationTask(configurationTaskPair.configuration, contextId);
					tasks.add(retryTask);
					try {
						retryTask.execute(leftToResolve, rightToResolve);
					} finally {
						checkTaskResults(retryTask);
						retryTask.close();  
					}
				}
			}

		} finally {
			// Cleared even on failure so the shared context keeps no logger from this run.
			synchronizationContext.setLogger(null);
			synchronizationContext.releaseDependencyManager();
		}
	}

	/**
	 * Flags are sticky across all tasks, retries included; once true, short-circuiting skips
	 * further statistics reads.
	 */
	private void checkTaskResults(ISynchronizationTask task) {
		hasWarnings = hasWarnings
				|| task.getLeftStatistics().hasWarnings()
				|| task.getRightStatistics().hasWarnings()
				;

		hasErrors = hasErrors
				|| task.getLeftStatistics().hasErrors()
				|| task.getRightStatistics().hasErrors()
				;

	}

	/**
	 * Check for one or more synchronizations with warning(s) in any synchronization statistic.
	 * @return true if there was at least one synchronization with warning(s).
	 */
	public boolean hasWarnings() {
		return hasWarnings;
	}

	/**
	 * Check for one or more synchronizations with errors in any synchronization statistic.
	 * @return true if there was at least one synchronization with errors.
	 */
	public boolean hasErrors() {
		return hasErrors;
	}

}
