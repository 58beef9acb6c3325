/*
 * Turns every SynchronizationException escaping a resource into an HTTP 400 response whose body is
 * the exception's localized message, so checks like connection validation reach the client as
 * text.
 */
package com.cydevia.synchronizer.ui;

import com.cydevia.synchronizer.SynchronizationException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps SynchronizationException to a valid Response.
 */
@Provider
public class SynchronizerExceptionMapper implements ExceptionMapper<SynchronizationException> {


	@Override
	public Response toResponse(SynchronizationException e) {
		return Response.status(Response.Status.BAD_REQUEST).entity(e.getLocalizedMessage()).build();
	}

}
