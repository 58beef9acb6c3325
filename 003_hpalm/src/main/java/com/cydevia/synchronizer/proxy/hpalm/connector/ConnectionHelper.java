/*
 * Opens an authenticated REST session against an HP ALM server and hands out a WebResource that
 * carries that session on later calls. The constructor resolves the server URL, then logs in with
 * HTTP basic auth to get the LWSSO cookie, then posts to the site-session endpoint with that
 * cookie to get the QCSession cookie. After that it installs two filters, so every later request
 * sends both cookies and asks for XML. The order is fixed because each step uses the result of the
 * one before it.
 */
package com.cydevia.synchronizer.proxy.hpalm.connector;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.ConnectionException;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.proxy.hpalm.HpAlmConnection;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.util.Arrays;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConnectionHelper
{
	@NotNull
	private final Cookie lwsso;
	@NotNull
	private final Cookie cookieQCSession;
	@NotNull
	private final WebResource serverResource;

	/**
	 * Rebuilds the Cookie header from both session cookies on every request; put replaces any
	 * Cookie header the caller set instead of adding to it.
	 */
	private class SessionFilter extends ClientFilter
	{
		public ClientResponse handle(ClientRequest request) throws ClientHandlerException
		{
			request.getHeaders().put("Cookie", Arrays.<Object>asList(String.format("%s=%s; %s=%s", lwsso.getName(), lwsso.getValue(), cookieQCSession.getName(), cookieQCSession.getValue())));
			return getNext().handle(request);
		}
	}

	/**
	 * Always adds an XML Accept header, and adds an XML Content-Type only when the request has a
	 * body and the caller did not already choose a content type.
	 */
	private class DefaultHeaderFilter extends ClientFilter
	{
		public ClientResponse handle(ClientRequest request) throws ClientHandlerException
		{
			request.getHeaders().add(HttpHeaders.ACCEPT, MediaType.APPLICATION_XML);
			boolean hasContent = request.getEntity() != null;
			if (hasContent && !request.getHeaders().containsKey(HttpHeaders.CONTENT_TYPE))
			{
				request.getHeaders().add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_XML);
			}
			return getNext().handle(request);
		}

	}

	/**
	 * Returns null when a full login succeeds; otherwise it returns the localized text of a
	 * SynchronizationException, or toString() for any other exception. The session that was opened
	 * is thrown away.
	 */
	@Nullable
	public static String checkConnection(@NotNull final HpAlmConnection connection)
	{
		try
		{
			new ConnectionHelper(connection);
			return null;
		}
		catch (final SynchronizationException e)
		{
			return e.getLocalizedMessage();
		}
		catch (final Exception e)
		{
			return e.toString();
		}
	}

	/**
	 * The filters are added only after both cookies exist, because the login step removes every
	 * filter from the resource when it finishes.
	 */
	public ConnectionHelper(@NotNull final HpAlmConnection connection)
	{

		this.serverResource	 = this.loadServerResource(Client.create(),connection.getServer());
		this.lwsso			 = this.loadLwssoCookie(connection.getUser(),connection.getPassword());
		this.cookieQCSession = this.loadSessionCookie();

		this.serverResource.addFilter(new SessionFilter());
		this.serverResource.addFilter(new DefaultHeaderFilter());
	}

	@NotNull
	private Cookie loadSessionCookie()
	{
		// The LWSSO cookie is attached by hand here because SessionFilter is not installed yet;
		// only status 200 or 201 counts as success.
		final ClientResponse sessionResponse = serverResource.path("/rest/site-session").cookie(lwsso).accept(MediaType.APPLICATION_XML_TYPE).post(ClientResponse.class);
		if (sessionResponse.getStatus() != 200 && sessionResponse.getStatus() != 201)
		{
			throw new SynchronizationException("Was not able to load the QCSession-Cookie: " + sessionResponse);
		}
		return this.loadCookie("QCSession", sessionResponse);
	}

	@NotNull
	private Cookie loadLwssoCookie(@NotNull final String user, final String password) throws ConnectionException
	{
		try {
			// The basic-auth filter is needed only for this one login request, and the finally
			// block removes it again whether the login succeeds or fails.
			serverResource.addFilter(new HTTPBasicAuthFilter(user, password));
			final ClientResponse connectResponse;

			try
			{
				connectResponse = serverResource.path("/authentication-point/authenticate").get(ClientResponse.class);
			}
			catch (final Exception e)
			{
				// A transport failure, such as an unknown host, is reported with the exception's
				// toString() so that its type stays visible.
				throw new ConnectionException(e.toString());
			}

			final String error = this.loadErrorMessage(serverResource, connectResponse);
			if (error != null) {
				throw new ConnectionException(error);
			}
			return this.loadCookie("LWSSO_COOKIE_KEY", connectResponse);
		} finally {
			serverResource.removeAllFilters();
		}
	}

	@NotNull
	private WebResource loadServerResource(@NotNull final Client client, @Nullable final String serverUrl)
	{
		// A null or blank server value is rejected before any request is made; surrounding
		// whitespace is trimmed from the URL that is used.
		if (serverUrl == null || serverUrl.trim().isEmpty())
		{
			throw new ConnectionException(Localization.getString("synchronizer.hpalm.noServer"));
		}
		return client.resource(serverUrl.trim());
	}

	/**
	 * Maps the login response to a localized message: any 2xx status gives null, 401 means bad
	 * credentials, and 404 means the URL is not an HP ALM server. Any other status reports the
	 * status together with the response body.
	 */
	@Nullable
	private String loadErrorMessage(@NotNull final WebResource serverResource, @NotNull final ClientResponse connectResponse)
	{
		final ClientResponse.Status status = connectResponse.getClientResponseStatus();
		if (status.getFamily().equals(Response.Status.Family.SUCCESSFUL))
		{
			return null;
		}
		if (status.equals(ClientResponse.Status.UNAUTHORIZED))
		{
			return Localization.getString("synchronizer.hpalm.invalidUserOrPassword");
		}
		if (status.equals(ClientResponse.Status.NOT_FOUND))
		{
			return Localization.getString("synchronizer.hpalm.notHpAlm", new String[] { serverResource.toString()});
		}
		return Localization.getString("synchronizer.hpalm.unexpectedConnectionError", new String[] { status.toString(), connectResponse.getEntity(String.class) });
	}

	@NotNull
	private Cookie loadCookie(@NotNull final String name, @NotNull final ClientResponse response)
	{
		// Returns the first cookie whose name matches exactly; if none matches, a
		// ConnectionException is thrown.
		for (final Cookie cookie : response.getCookies())
		{
			if (cookie.getName().equals(name))
			{
				return cookie;
			}
		}
		throw new ConnectionException(Localization.getString("synchronizer.hpalm.noAuthCookie"));
	}

	@NotNull
	public WebResource getServerResource()
	{
		return serverResource;
	}

}
