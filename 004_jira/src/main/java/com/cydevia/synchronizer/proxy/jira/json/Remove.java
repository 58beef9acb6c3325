/*
 * Wraps one value as a remove operation, exposed through getRemove.
 */
package com.cydevia.synchronizer.proxy.jira.json;

public class Remove extends Operation {

	private Object remove;

	public Remove(Object remove) {
		this.remove = remove;
	}

	public Object getRemove() {
		return remove;
	}
}
