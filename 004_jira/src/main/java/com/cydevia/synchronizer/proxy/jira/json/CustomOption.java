/*
 * Option variant whose text is exposed as value instead of name: getName is hidden from JSON and
 * getValue returns the same text.
 */
package com.cydevia.synchronizer.proxy.jira.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.jetbrains.annotations.Nullable;

public class CustomOption extends Option{

	public CustomOption(@Nullable Object value){
		super(value);
	}

	@Override
	@JsonIgnore
	@Nullable
	public String getName(){
		return super.getName();
	}

	@Nullable
	public String getValue(){
		return super.getName();
	}
}
