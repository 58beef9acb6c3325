/*
 * Wraps a collection of Transition entries read from JSON, ignoring unknown properties.
 */
package com.cydevia.synchronizer.proxy.jira.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Transitions{
    private Collection<Transition> transitions;

    @NotNull public Collection<Transition> getTransitions(){
        return transitions;
    }
}
