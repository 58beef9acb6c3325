/*
 * Receives the issues of a Jira search response through Jackson; any other properties in the
 * response are ignored.
 */
package com.cydevia.synchronizer.proxy.jira;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.cydevia.synchronizer.proxy.jira.json.Issue;

import java.util.Collection;

/**
 * Simple result container.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResult {

    private Collection<Issue> issues;

    public Collection<Issue> getIssues() {
        return issues;
    }
}
