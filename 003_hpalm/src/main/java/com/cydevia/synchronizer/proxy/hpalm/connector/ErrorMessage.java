/*
 * Holds an HP ALM error reply as a JAXB-bound QCRestException. loadFrom turns a REST response into
 * null for success, an unmarshalled error for an XML body, or a general error that wraps any other
 * body as text. The display text depends on the id: general errors show every field, including the
 * stack trace, and others show id, title and any details.
 */
package com.cydevia.synchronizer.proxy.hpalm.connector;

import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "QCRestException")
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorMessage
{
	private static final String GENERAL = "qccore.general-error";
	/**
	 * These are HP ALM error ids; isGeneralError and isNotFound compare the id field against them.
	 */
	private static final String NOT_FOUND = "qccore.entity-not-found";

	@XmlElement(name = "Id")
	@Nullable
	private String id;
	@XmlElement(name = "Title")
	@Nullable
	private String title;
	@XmlElement(name = "StackTrace")
	@Nullable
	private String stackTrace;
	private String message;

	@Nullable
	public static ErrorMessage loadFrom(@NotNull final ClientResponse response)
	{
		if (response.getClientResponseStatus() != null && response.getClientResponseStatus().getFamily() == Response.Status.Family.SUCCESSFUL)
		{
			return null;
		}
		if (MediaType.APPLICATION_XML_TYPE.equals(response.getType()))
		{
			return response.getEntity(ErrorMessage.class);
		}
		else
		{
			return new ErrorMessage("Not an XML Error.", response.getEntity(String.class));
		}
	}

	@Deprecated
	public ErrorMessage() {} //NOSONAR, required by deserialization

	/**
	 * Used for bodies that are not XML; the raw body becomes the details, and the GENERAL id makes
	 * the display show the full text.
	 */
	private ErrorMessage(@NotNull final String title, @NotNull final String message)
	{
		this.id = GENERAL;
		this.title = title;
		this.message = message;
	}

	@Nullable public String getMessage() { return message; }
	public void setMessage(@NotNull final String message) { this.message = message; }
	@Nullable public String getId() { return id; }
	public void setId(@NotNull final String id) { this.id = id; }
	@Nullable public String getStackTrace() { return stackTrace; }
	public void setStackTrace(@NotNull final String stackTrace) { this.stackTrace = stackTrace; }
	@Nullable public String getTitle() { return title; }
	public void setTitle(@NotNull final String title) { this.title = title; }

	public boolean isGeneralError() { return GENERAL.equals(this.id); }
    public boolean isNotFound() { return NOT_FOUND.equals(this.id); }

	@NotNull
	public String getDisplayMessage() {
		return this.isGeneralError() ? this.toString() : this.getShortMessage();
	}

	/**
	 * Leaves out the Details section when the message is null or empty.
	 */
	public String getShortMessage() {
		if (this.message == null || this.message.isEmpty())
		{
			return String.format("%s: %s", this.id, this.title);
		}
		return String.format("%s: %s\nDetails:\n%s", this.id, this.title, this.message);
	}

	@Override
	public String toString()
	{
		return String.format("%s: %s\nDetails:\n%s\nStack Trace:\n%s", id, title, message, stackTrace);
	}

}
