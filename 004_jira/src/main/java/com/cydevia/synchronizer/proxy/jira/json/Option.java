/*
 * Option reference that carries either an id or a name, built through withValue or withKey; the
 * custom flag makes them return a CustomOption instead.
 */
package com.cydevia.synchronizer.proxy.jira.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Option{
	private String id;
    @Nullable
	private String name;

	@Deprecated
	public Option(){}

	public Option(@Nullable Object value){
		setValue(value);
	}

	/**
	 * A null value marks the option as none, with id "-1" and an empty name; otherwise the name is
	 * value.toString() and the id is cleared.
	 */
	protected void setValue(@Nullable Object value){
		if(value == null){
			this.id = "-1";
			this.name = "";
		}else{
			this.id = null;
			this.name = value.toString();
		}
	}

	protected void setKey(@Nullable Object value){
		if(value == null){
			this.id = "-1";
			this.name = "";
		}else{
			this.id = value.toString();
			this.name = null;
		}
	}

    @NotNull
	public static Option withValue(@Nullable Object value, boolean custom){
		return custom ? new CustomOption(value) : new Option(value);
	}

    @NotNull
	public static Option withKey(@Nullable Object value, boolean custom){
		// Constructing with null first sets id "-1", which setKey then overwrites, so
		// withKey(10100, false) yields id "10100" and name null.
		Option option = custom ? new CustomOption(null) : new Option(null);
		option.setKey(value);
		return option;
	}

	public String getId(){
		return id;
	}

    @Nullable
	public String getName(){
		return name;
	}

	@Override
	public String toString()
	{
		return "Option [id=" + this.id + ", name=" + this.name + "]";
	}
}
