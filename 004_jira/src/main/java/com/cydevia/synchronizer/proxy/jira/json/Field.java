/*
 * Models one field's metadata as the list of operation names it allows, read from JSON with
 * unknown properties ignored.
 */
package com.cydevia.synchronizer.proxy.jira.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Field{
    private Collection<String> operations;

    @NotNull public Collection<String> getOperations(){
        return operations;
    }

    @JsonIgnore
    public boolean isEditable(){
    	return operations.contains("set");
    }

	@Override
	public String toString()
	{
		return "Field [operations=" + this.operations + "]";
	}
}
