/*
 * Lets an object be told the id of the project it belongs to; XML binding goes through
 * LoadContext.ProjectAwareAdapter.
 */
package com.cydevia.synchronizer.configuration;

import com.cydevia.synchronizer.internal.configuration.LoadContext;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlJavaTypeAdapter(value = LoadContext.ProjectAwareAdapter.class)
public interface IProjectAware {
    void setProject(String projectId);
}
