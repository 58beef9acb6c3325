/*
 * Maps each field ID to its Field metadata, as read from JSON with unknown properties ignored.
 */
package com.cydevia.synchronizer.proxy.jira.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Fields{
    private Map<String,Field> fields;

    @NotNull public Map<String,Field> getFields(){
        return fields;
    }
}
