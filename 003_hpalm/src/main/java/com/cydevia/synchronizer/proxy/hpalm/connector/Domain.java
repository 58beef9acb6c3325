/*
 * JAXB binding for a Projects XML document, used to check whether a project with a given name is
 * listed.
 */
package com.cydevia.synchronizer.proxy.hpalm.connector;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "Projects")
@XmlAccessorType(XmlAccessType.FIELD)
public class Domain
{
	@XmlElement(name = "Project")
	private Collection<Project> projects;

	/**
	 * Compares names exactly and case-sensitively; a null collection gives false.
	 */
	public boolean hasProject(@NotNull final String name)
	{
		if (projects != null)
		{
			for (final Project project : projects)
			{
				if (name.equals(project.getName()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reports only whether the projects collection was set; an empty collection that was set still
	 * counts as valid.
	 */
	public boolean isValid()
	{
		if (projects != null)
		{
			return true;
		}
		return false;
	}

}
