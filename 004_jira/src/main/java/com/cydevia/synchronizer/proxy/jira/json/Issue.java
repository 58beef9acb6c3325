/*
 * Carries an issue's id, self link, key and a mutable fields map, plus rendered fields, for JSON
 * and XML binding. Unknown JSON properties are ignored on reading, and properties that hold
 * default values are left out on writing.
 */
package com.cydevia.synchronizer.proxy.jira.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
public class Issue {
    /**
     * JSON names come from the getters, so these capitalised fields appear as id, self and key.
     */
    private String Id;
    private String Self;
    private String Key;
    /**
     * Starts empty and has no setter, so callers fill it through getFields.
     */
    private Map<String,Object> fields = new HashMap<String,Object>();
    private Map<String,? extends Object> renderedFields;

    public Issue() {
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public String getSelf() {
        return Self;
    }

    public void setSelf(String self) {
        this.Self = self;
    }

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        this.Key = key;
    }

    public Map<String,Object> getFields() {
        return fields;
    }

	public Map<String, ? extends Object> getRenderedFields()
    {
		return this.renderedFields;
	}

	public void setRenderedFields(Map<String, ? extends Object> renderedFields)
    {
		this.renderedFields = renderedFields;
	}

	@Override
	public String toString()
	{
		// renderedFields is not included in this text.
		return "Issue [Id=" + this.Id + ", Self=" + this.Self + ", Key=" + this.Key + ", fields=" + this.fields + "]";
	}

}
