/*
 * Supplies JAX-RS with two singletons, an exception mapper and the job-result resource.
 */
package com.cydevia.synchronizer.ui.reqif;

import com.google.common.collect.Sets;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.synchronizer.ui.SynchronizerExceptionMapper;

import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.core.Application;

public class ReqIfApplication extends Application {

	@Inject
	private JobResultResource statusResource;

	public ReqIfApplication() {
		// Injection must run here so statusResource is set before getSingletons adds it to the
		// set.
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}

	@Override
	public Set<Object> getSingletons() {
		return Sets.<Object>newHashSet(
				new SynchronizerExceptionMapper(),
				statusResource
		);
	}
}
