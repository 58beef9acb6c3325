/*
 * Entry point for synchronization: it builds tasks from a sync pair and project context, loads
 * sync pairs by id, creates proxies from proxy configurations and lists the configuration and
 * connection classes it supports. MultiSynchronizationContext fetches one context from it and
 * shares it across every task of a run.
 */
package com.cydevia.synchronizer;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.configuration.ISyncPair;
import com.cydevia.synchronizer.model.IProxy;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ISynchronizationService {

	@NotNull
	ISynchronizationTask createSynchronizationTask(@NotNull ISyncPair configuration, @NotNull IContextId projectContext);

	@NotNull
	Collection<Class<? extends IProxyConfiguration>> getConfigurationClasses();

	@NotNull
	Collection<Class<? extends IConnection>> getConnectionClasses();

	@NotNull
	IProxy newProxy(@NotNull IProxyConfiguration config);

	@Nullable
	public String checkConnection(@NotNull IConnection config);

	/**
	 * Returns null when no pair matches; SynchronizationJobUnit.activate then ignores the result
	 * and fails only if no other configuration was supplied.
	 */
	@Nullable
	ISyncPair loadSyncPair(@NotNull IContextId projectId, @NotNull String syncPairId);

	@NotNull
	ISynchronizationContext getSynchronizationContext();
}
