package com.cydevia.synchronizer.proxy.hpalm.connector;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One subtype of an entity type; its id is the value of type-id / subtype-id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Subtype
{
	@XmlAttribute(name = "id")
	private String id;
	@XmlAttribute(name = "name")
	private String name;

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
