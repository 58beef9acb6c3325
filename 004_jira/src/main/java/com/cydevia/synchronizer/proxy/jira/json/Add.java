/*
 * Wraps one value as an add operation, exposed through getAdd.
 */
package com.cydevia.synchronizer.proxy.jira.json;

public class Add extends Operation{

	private Object add;

	public Add(Object add) {
		this.add = add;
	}

	public Object getAdd() {
		return add;
	}
}
