/*
 * Builds HpAlmProxy instances and checks HP ALM connections for the synchronizer. Both methods
 * cast their argument to the HP ALM types, so any other configuration or connection throws
 * ClassCastException.
 */
package com.cydevia.synchronizer.proxy.hpalm;

import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.IProxyFactory;
import com.cydevia.synchronizer.proxy.hpalm.connector.ConnectionHelper;
import com.cydevia.synchronizer.proxy.hpalm.connector.db.HpAlmDBConnector;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HpAlmProxyFactory implements IProxyFactory {
	private ISynchronizationContext context;

	@Inject
	public HpAlmProxyFactory(ISynchronizationContext context) {
		this.context = context;
	}

	@Override
	@NotNull
	public IProxy createProxy(@NotNull IProxyConfiguration configuration) {
		HpAlmProxyConfiguration hpAlmConfiguration = (HpAlmProxyConfiguration) configuration;

		// The proxy takes the cast configuration, null as its second argument, and the context's
		// logger.
		return new HpAlmProxy(hpAlmConfiguration, null, context.getLogger());
	}

	@Override
	@Nullable
	public String checkConnection(@NotNull IConnection connection) {
		HpAlmConnection hpConnection = (HpAlmConnection) connection;

		String error = ConnectionHelper.checkConnection(hpConnection);
		String dbConnection = hpConnection.getDatabaseConnection();

		// The database is checked only when the server check returned no error and a non-empty
		// database connection string is set, so the server error is the one reported first.
		if (error == null && dbConnection != null && !dbConnection.isEmpty()) {
			error = HpAlmDBConnector.checkConnection(hpConnection);
		}

		return error;
	}

}
