/*
 * Carries out write operations on one HP ALM entity over REST: locking or versioned check-out and
 * check-in, field updates, and adding or removing attachments. All sub-resources come from one
 * entity path built in the constructor. A caller reserves the entity with checkoutOrLog, then runs
 * update or the attachment methods, then calls checkinOrUnlock. The useVersioning flag decides
 * whether the reservation uses the versions endpoints or the lock endpoint. Each low-level call
 * turns a non-2xx response into an ErrorMessage, and the public methods return its display text,
 * or null on success.
 */
package com.cydevia.synchronizer.proxy.hpalm.connector;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.Attachment;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.proxy.hpalm.model.CheckInParameters;
import com.cydevia.synchronizer.proxy.hpalm.model.Entity;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityHandler
{
	@NotNull
	private final ILogger log;
	@NotNull
	private final HpAlmConnector connector;
	@NotNull
	private final WebResource entityResource;
	@NotNull
	private final WebResource lockResource;
	@NotNull
	private final WebResource checkoutResource;
	@NotNull
	private final WebResource checkinResource;
	@NotNull
	private final WebResource attachmentsResource;
	/**
	 * When true, the entity is reserved through check-out and check-in; when false, it is reserved
	 * through the lock resource.
	 */
	private final boolean useVersioning;

	/**
	 * For base B and id 42 the paths are B/42, B/42/lock, B/42/versions/check-out,
	 * B/42/versions/check-in and B/42/attachments.
	 */
	public EntityHandler(@NotNull final WebResource entityBaseResource, @NotNull final String internalId, final boolean useVersioning, @NotNull final ILogger log, @NotNull final HpAlmConnector connector)
	{
		this.useVersioning = useVersioning;
		this.log = log;
		this.connector = connector;

		this.entityResource = entityBaseResource.path(internalId);
		this.lockResource = entityResource.path("lock");
		final WebResource versionsResource = entityResource.path("versions");
		this.checkoutResource = versionsResource.path("check-out");
		this.checkinResource = versionsResource.path("check-in");
		this.attachmentsResource = entityResource.path("attachments");
	}

	/**
	 * Releases whatever checkoutOrLog reserved. An error passed in is kept and takes priority; a
	 * release failure becomes the result only when there was no earlier error, and otherwise it is
	 * only logged.
	 */
	@Nullable
	public String checkinOrUnlock(@Nullable String error)
	{
		if (useVersioning)
		{
			final ErrorMessage checkinError = this.checkIn();
			if (checkinError != null)
			{
				if (error == null)
				{
					error = "Failed to check-in entity: " + checkinError.getDisplayMessage();
				}
				else
				{
					log.error("Failed to check-in after update error: " + checkinError.getDisplayMessage());
				}
			}
		}
		else
		{
			final ErrorMessage releaseLockError = this.releaseLock();
			if (releaseLockError != null)
			{
				if (error == null)
				{
					error = releaseLockError.getDisplayMessage();
				}
				else
				{
					log.error("Failed to release lock after update error: " + releaseLockError.getDisplayMessage());
				}
			}
		}
		return error;
	}

	/**
	 * Returns a message if the reservation fails and null if it succeeds; nothing is logged here
	 * despite the name.
	 */
	@Nullable
	public String checkoutOrLog()
	{
		if (useVersioning)
		{
			final ErrorMessage checkoutError = this.checkOut();
			if (checkoutError != null)
			{
				return "Failed to check-out entity: " + checkoutError.getDisplayMessage();
			}
		}
		else
		{
			final ErrorMessage lockError = this.acquireLock();
			if (lockError != null)
			{
				return "Failed to aquire lock: " + lockError.getDisplayMessage();
			}
		}
		return null;
	}

	/**
	 * The entity is converted from the transfer item here, but the PUT goes to the entity resource
	 * of the handler that is passed in, which need not be this handler.
	 */
	@Nullable
	public String update(@NotNull final TransferItem item, final boolean containsMultiOptions, @NotNull final EntityHandler entityHandler)
	{
		final Entity entity = connector.convertToEntity(item, containsMultiOptions);
		final ErrorMessage updateError = entityHandler.update(entity);
		if (updateError != null)
		{
			return updateError.getDisplayMessage();
		}
		return null;
	}

	// --- Low Level Commands ---

	@Nullable
	private ErrorMessage update(@NotNull final Entity entity)
	{
		return ErrorMessage.loadFrom(entityResource.put(ClientResponse.class, entity));
	}

	@Nullable
	private ErrorMessage acquireLock() throws SynchronizationException
	{
		return ErrorMessage.loadFrom(lockResource.post(ClientResponse.class));
	}

	@Nullable
	private ErrorMessage releaseLock() throws SynchronizationException
	{
		return ErrorMessage.loadFrom(lockResource.delete(ClientResponse.class));
	}

	@Nullable
	private ErrorMessage checkOut() throws SynchronizationException
	{
		return ErrorMessage.loadFrom(checkoutResource.post(ClientResponse.class));
	}

	@Nullable
	private ErrorMessage checkIn() throws SynchronizationException
	{
		// The check-in posts a fixed comment that HP ALM stores with the new version.
		return ErrorMessage.loadFrom(checkinResource.post(ClientResponse.class, new CheckInParameters("Update by Cydevia HP ALM Connector.")));
	}

	// --- Attachments ---

	@Nullable
	public String addAttachment(@NotNull final Attachment attachment)
	{
		final byte[] content = convertAttachmentToBytes(attachment);
		if (content == null)
		{
			return "Failed to read attachment content: " + attachment.getFileName();
		}
		final ClientResponse response = attachmentsResource.
				type(MediaType.APPLICATION_OCTET_STREAM_TYPE).
				header("slug", attachment.getFileName()).
				post(ClientResponse.class, content);
		final ErrorMessage errorMessage = ErrorMessage.loadFrom(response);
		if (errorMessage != null)
		{
			return errorMessage.getDisplayMessage();
		}
		return null;
	}

	@Nullable
	public String removeAttachment(@NotNull final Attachment removed)
	{
		// The file name is used as a path segment under the attachments resource to select which
		// attachment to delete.
		final ClientResponse response = attachmentsResource.path(removed.getFileName()).delete(ClientResponse.class);
		final ErrorMessage errorMessage = ErrorMessage.loadFrom(response);
		if (errorMessage != null)
		{
			return errorMessage.getDisplayMessage();
		}
		return null;
	}

	/**
	 * Copies the stream in 4096-byte chunks. It returns null if a read fails and closes the stream
	 * in every case.
	 */
	private byte[] convertAttachmentToBytes(final Attachment attachment)
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final InputStream content = attachment.getContent();
		final byte[] buffer = new byte[4096];
		int readBytes;
		try
		{
			while ((readBytes = content.read(buffer)) != -1)
			{
				out.write(buffer, 0, readBytes);
			}
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				content.close();
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		return out.toByteArray();
	}

}
