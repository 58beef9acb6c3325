/*
 * Read-only view of an issue type's name and whether it is a subtask, read from JSON with unknown
 * properties ignored.
 */
package com.cydevia.synchronizer.proxy.jira.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueType{
    private String name;
    private boolean subtask;

    public String getName(){
        return name;
    }

    public boolean isSubtask(){
        return subtask;
    }

	@Override
	public String toString()
	{
		return "IssueType [name=" + this.name + ", subtask=" + this.subtask + "]";
	}
}
