/*
 * JAXB binding for one Project element, whose name comes from its Name attribute.
 */
package com.cydevia.synchronizer.proxy.hpalm.connector;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Project
{
	@XmlAttribute(name = "Name")
	private String name;

	public String getName() {
		return name;
	}
}
