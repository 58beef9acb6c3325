/*
 * JAXB root for a types XML document; each type element becomes a Subtype in one collection.
 */
package com.cydevia.synchronizer.proxy.hpalm.connector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "types")
public class Subtypes
{

	@XmlElement(name = "type", type = Subtype.class)
	private Collection<Subtype> subtypes = new ArrayList<Subtype>();


	public Collection<Subtype> getTypes()
	{
		return subtypes;
	}

	/**
	 * Keeps the given list itself as the collection, replacing the initial empty one.
	 */
	public void setTypes(final List<Subtype> types)
	{
		this.subtypes = types;
	}

	/**
	 * Calls size() on the current collection, so it fails if setTypes was given null.
	 */
	public int getSize() {
		return subtypes.size();
	}

}
