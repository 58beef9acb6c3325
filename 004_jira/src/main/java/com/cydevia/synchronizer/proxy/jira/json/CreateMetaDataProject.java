/*
 * One project entry of the create metadata, holding its issue types; it has no setters, and
 * unknown JSON properties are ignored on reading.
 */
package com.cydevia.synchronizer.proxy.jira.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateMetaDataProject{
    private Collection<CreateMetaDataIssueType> issuetypes;

    private CreateMetaDataProject(){
    }

    public Collection<CreateMetaDataIssueType> getIssuetypes(){
        return issuetypes;
    }
}
