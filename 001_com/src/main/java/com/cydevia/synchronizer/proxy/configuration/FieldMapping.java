/*
 * JAXB bean for one attribute-to-field pair and its value mappings. The no-arg constructor leaves
 * every field null for the unmarshaller to fill, while the two-argument one starts with an empty
 * ArrayList.
 */
package com.cydevia.synchronizer.proxy.configuration;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Maps one ReqIF attribute to one Cydevia field, with optional value mappings. Both names are
 * written as XML attributes.
 */
public class FieldMapping {

	private String reqIfAttribute;
	private String cydeviaField;
	private Collection<ValueMapping> valueMappings;

	/**
	 * Constructor for serialization.
	 */
	@Deprecated
	public FieldMapping() {
	}
	
	public FieldMapping(String reqIfAttribute, String cydeviaField) {
		this.reqIfAttribute = reqIfAttribute;
		this.cydeviaField = cydeviaField;
		this.valueMappings = new ArrayList<>();
	}

	@XmlAttribute
	public String getReqIfAttribute() {
		return reqIfAttribute;
	}

	public void setReqIfAttribute(String reqIfAttribute) {
		this.reqIfAttribute = reqIfAttribute;
	}

	@XmlAttribute
	public String getCydeviaField() {
		return cydeviaField;
	}

	public void setCydeviaField(String cydeviaField) {
		this.cydeviaField = cydeviaField;
	}

	public Collection<ValueMapping> getValueMappings() {
		return valueMappings;
	}

	public void setValueMappings(Collection<ValueMapping> valueMappings) {
		this.valueMappings = valueMappings;
	}
}
