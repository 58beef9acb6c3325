/*
 * Describes one transition by its numeric id, its target option and the fields it accepts, read
 * from JSON with unknown properties ignored.
 */
package com.cydevia.synchronizer.proxy.jira.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Transition{
    private int id;
    private Option to;
    private Map<String,Field> fields;

    @Deprecated
    public Transition(){}

    /**
     * Builds a transition from its id alone, with an empty immutable fields map and no target.
     */
    public Transition(int id){
        this.id = id;
        this.fields = Collections.emptyMap();
    }

    public int getId(){
        return id;
    }

    @NotNull
    public Option getTo(){
        return to;
    }

    // map of field IDs to their field metadata
    @NotNull public Map<String,Field> getFields(){
        return fields;
    }
}
