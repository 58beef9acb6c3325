/*
 * Models JSON create metadata as a collection of projects, each holding its issue types; unknown
 * JSON properties are skipped on reading.
 */
package com.cydevia.synchronizer.proxy.jira.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateMetaData{
    private Collection<CreateMetaDataProject>  projects;

    private CreateMetaData(){
	    
    }

    @NotNull public Collection<CreateMetaDataProject> getProjects(){
        return projects;
    }
}
