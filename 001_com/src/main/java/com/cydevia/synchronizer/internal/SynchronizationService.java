/*
 * Builds synchronization tasks from stored sync-pair configuration, using proxy factories
 * contributed through dependency injection. The constructor indexes each contributed factory by
 * its proxy configuration class and, when the contribution names one, by its connection class.
 * newProxy and checkConnection find a factory by the exact runtime class of their argument.
 * createSynchronizationTask sets the project on both sides, creates a proxy for each side and
 * loads the attribute mapping for that pair of proxies. It then wires everything into a
 * SynchronizationTask that shares the injected singleton context.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.synchronizer.IMapping;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.ISynchronizationService;
import com.cydevia.synchronizer.ISynchronizationTask;
import com.cydevia.synchronizer.ProxyContribution;
import com.cydevia.synchronizer.configuration.ConfigurationHelper;
import com.cydevia.synchronizer.configuration.IAttributeMapper;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.configuration.IProjectAware;
import com.cydevia.synchronizer.configuration.ISyncConfiguration;
import com.cydevia.synchronizer.configuration.ISyncPair;
import com.cydevia.synchronizer.mapping.Mapping;
import com.cydevia.synchronizer.mapping.MappingFactory;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.IProxyFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SynchronizationService implements ISynchronizationService {
	private final ConfigurationHelper configurationHelper;
	
	/**
	 * Keys are exact classes matched through getClass(), so a subclass of a registered
	 * configuration class does not find its parent's factory.
	 */
	private final Map<Class<? extends IProxyConfiguration>, IProxyFactory> proxyFactories = new HashMap<Class<? extends IProxyConfiguration>, IProxyFactory>();
	private final Map<Class<? extends IConnection>, IProxyFactory> proxyFactoriesByConnection = new HashMap<Class<? extends IConnection>, IProxyFactory>();
	/**
	 * Filled in the order the contribution map iterates. A connection class named by two
	 * contributions appears twice here, while proxyFactoriesByConnection keeps only the factory
	 * put last.
	 */
	private final Collection<Class<? extends IConnection>> connectionClasses = new LinkedList<Class<? extends IConnection>>();
	
	private final MappingFactory mappingFactory;
    private SingletonContext singletonContext;
	
	@Inject
	public SynchronizationService(@NotNull ConfigurationHelper configurationHelper, @NotNull Map<ProxyContribution,IProxyFactory> proxyContributions, @NotNull SingletonContext singletonContext, @NotNull MappingFactory mappingFactory) {
		this.configurationHelper = configurationHelper;
		this.singletonContext = singletonContext;
		
		for (Map.Entry<ProxyContribution,IProxyFactory> contributionEntry : proxyContributions.entrySet()) {
			this.proxyFactories.put(contributionEntry.getKey().getConfigurationClass(), contributionEntry.getValue());
			
			final Class<? extends IConnection> connectionClass = contributionEntry.getKey().getConnectionClass();
			// A contribution without a connection class can still create proxies through newProxy,
			// but getConnectionClasses and checkConnection do not offer it.
			if (connectionClass != null) {
				this.connectionClasses.add(connectionClass);
				this.proxyFactoriesByConnection.put(connectionClass, contributionEntry.getValue());
			}
		}
		this.mappingFactory = mappingFactory;
	}
	
	@Override
	@Nullable
	public ISyncPair loadSyncPair(@NotNull IContextId contextId, @NotNull String syncSetId) {
		// The pair is looked up by ID in the configuration of the context's project, and the
		// result is returned unchanged.
		ISyncConfiguration config = this.configurationHelper.loadConfiguration(contextId.getContextName(), false);
		return config.getSyncPairs().get(syncSetId);
	}

	@Override
	@NotNull
	public ISynchronizationTask createSynchronizationTask(@NotNull ISyncPair configuration, @NotNull IContextId contextId) {
		// Projects are set before the proxies are created, so each project-aware configuration
		// already carries the context name when newProxy reads it.
		injectProject(configuration.getLeft(), contextId);
		injectProject(configuration.getRight(), contextId);
		IProxyConfiguration leftConfig = configuration.getLeft();
		IProxyConfiguration rightConfig = configuration.getRight();
		
		String leftSystemId = leftConfig.getSystemIdentifier();
		String rightSystemId = rightConfig.getSystemIdentifier();
		IProxy leftProxy = newProxy(leftConfig);
		IProxy rightProxy = newProxy(rightConfig);
		
		// The mapping is loaded against the concrete proxies, so both sides must exist first.
		IAttributeMapper attributeMaping = this.mappingFactory.loadMapping(configuration.getMapping(), leftProxy, rightProxy);
		IMapping mapping = new Mapping(attributeMaping, configuration.getNewItemDirection(), configuration.getDeleteDirection());
		
		SystemContext left = new SystemContext(leftSystemId, leftProxy);
		SystemContext right = new SystemContext(rightSystemId, rightProxy);
		
		String projectId = contextId.getContextName();
		// Finds the other projects that use the right-hand connection. If projects A, B and C use
		// it and this context is B, removing B leaves A and C for the task.
		Collection<String> projectsUsing = this.configurationHelper.getProjectsUsing(rightConfig.getConnection());
		projectsUsing.remove(projectId);
		
		ISynchronizationTask synchronizationTask = new SynchronizationTask(left, right, projectId, projectsUsing, mapping, this.singletonContext);
		synchronizationTask.setLeftDeleteAction(configuration.getLeftDeleteAction());
		synchronizationTask.setReAddMissingOnRight(configuration.isReAddMissingOnRight());
		synchronizationTask.setDeleteOutOfscopeItems(configuration.isDeleteOutOfScope());
		// Post-processing actions are optional; when they are null, none are added.
		if (configuration.getPostProcessingActions() != null) {
			synchronizationTask.addPostProcessingActions(configuration.getPostProcessingActions());
		}
		
		return synchronizationTask;
	}
	
	private void injectProject(IProxyConfiguration proxyConfig, IContextId contextId) {
		// A configuration that is not IProjectAware is left unchanged.
		if (proxyConfig instanceof IProjectAware) {
			IProjectAware projectAware = (IProjectAware) proxyConfig;
			projectAware.setProject(contextId.getContextName());
		}
	}

	@Override
	@NotNull
	public IProxy newProxy(@NotNull IProxyConfiguration proxyConfiguration) {
		return this.proxyFactories.get(proxyConfiguration.getClass()).createProxy(proxyConfiguration);
	}

	@Override
	@Nullable
	public String checkConnection(@NotNull IConnection connection) {
		IProxyFactory proxyFactory = this.proxyFactoriesByConnection.get(connection.getClass());
		return proxyFactory.checkConnection(connection);
	}

	@Override
	@NotNull
	public Collection<Class<? extends IProxyConfiguration>> getConfigurationClasses() {
		// The key set lists every registered configuration class, one entry per class.
		return this.proxyFactories.keySet();
	}

	@Override
	@NotNull
	public Collection<Class<? extends IConnection>> getConnectionClasses() {
		return this.connectionClasses;
	}

	@Override
	@NotNull
	public ISynchronizationContext getSynchronizationContext() {
		// Delegates to the singleton context that is also passed to every task this service
		// creates.
		return this.singletonContext.getContext();
	}
	
}
