package com.cydevia.synchronizer.proxy.jira.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An issue type of the create metadata, with the fields of its create screen.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateMetaDataIssueType extends Fields {
    private String name;

    private CreateMetaDataIssueType() {
    }

    public String getName() {
        return name;
    }
}
