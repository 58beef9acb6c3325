/*
 * Streams a job's export result as a download at GET /jobs/{id}/exportResult, with name and
 * content from the injected exchange service.
 */
package com.cydevia.synchronizer.ui.reqif;

import com.google.inject.Inject;
import com.cydevia.synchronizer.proxy.reqif.IReqIfExchangeService;
import com.cydevia.synchronizer.ui.NotFoundException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/jobs/{id}")
public class JobResultResource {

	@Inject
	private IReqIfExchangeService reqIfExchangeService;

	@Path("/exportResult")
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response downloadExportResult(@PathParam("id") final String jobId) {

		String fileName = reqIfExchangeService.getExportResultName(jobId);

		// A null name means an unknown job, so the content is never fetched for it.
		if (fileName == null) {
			throw new NotFoundException("Job with ID " + jobId + " not found.");
		}

		return Response.ok(reqIfExchangeService.getExportResultContent(jobId))
				.header("Content-disposition", "attachment; filename=\"" + fileName + "\"")
				.build();
	}
}
