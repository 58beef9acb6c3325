/*
 * Extends Issue with per-field lists of update operations and an optional transition to send with
 * them.
 */
package com.cydevia.synchronizer.proxy.jira.json;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateIssue extends Issue {

	private Map<String,Collection<Operation>> update = new HashMap<String,Collection<Operation>>();
	@Nullable
	private Transition transition;

	/**
	 * Creates the field's LinkedList on first use, so several operations on one field keep their
	 * call order; adding an Add and then a Remove for "labels" gives labels=[Add, Remove].
	 */
	public void addOperation(String field, Operation operation) {
		
		Collection<Operation> operationList = update.get(field);
		if (operationList == null) {
			operationList = new LinkedList<Operation>();
			update.put(field, operationList);
		}
		operationList.add(operation);		
	}

	public Map<String,Collection<Operation>> getUpdate(){
		return this.update;
	}

    @Nullable
    public Transition getTransition(){
        return transition;
    }

    public void setTransition(@NotNull Transition transition){
        this.transition = transition;
    }
}
