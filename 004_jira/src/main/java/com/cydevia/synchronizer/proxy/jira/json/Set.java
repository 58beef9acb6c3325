/*
 * Wraps one value as a set operation, exposed through getSet.
 */
package com.cydevia.synchronizer.proxy.jira.json;

public class Set extends Operation {

	private Object set;

	public Set(Object set) {
		this.set = set;
	}

	public Object getSet() {
		return set;
	}
}
