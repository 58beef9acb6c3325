/*
 * JAXB bean pairing a Cydevia type with a ReqIF type. Both types and the direction are XML
 * attributes, while the field mappings become child elements.
 */
package com.cydevia.synchronizer.proxy.configuration;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Maps one Cydevia type to one ReqIF type in one direction, through a collection of field
 * mappings.
 */
public class MappingGroup {

	/**
	 * Each constant carries its export flag, so isExport is true only for EXPORT, and JAXB writes
	 * the constant's name.
	 */
	public enum Direction {
		IMPORT(false), EXPORT(true);

		private final boolean export;

		private Direction(boolean export) {
			this.export = export;
		}

		public boolean isExport() {
			return export;
		}
	};

	private String cydeviaType;
	private String reqIfType;

	/**
	 * Defaults to IMPORT, so a group read from XML without a direction attribute is an import
	 * group.
	 */
	private Direction direction = Direction.IMPORT;

	private Collection<FieldMapping> fieldMappings;

	/**
	 * Constructor for serialization.
	 */
	@Deprecated
	public MappingGroup() {
	}

	/**
	 * Keeps the given collection itself, so later changes to it show through this group.
	 */
	public MappingGroup(String cydeviaType, String reqIfType, Direction direction,
			Collection<FieldMapping> fieldMappings) {
		this.cydeviaType = cydeviaType;
		this.reqIfType = reqIfType;
		this.direction = direction;
		this.fieldMappings = fieldMappings;
	}

	@XmlAttribute
	public String getCydeviaType() {
		return cydeviaType;
	}

	public void setCydeviaType(String cydeviaType) {
		this.cydeviaType = cydeviaType;
	}

	@XmlAttribute
	public String getReqIfType() {
		return reqIfType;
	}

	public void setReqIfType(String reqifType) {
		this.reqIfType = reqifType;
	}

	public Collection<FieldMapping> getFieldMappings() {
		return fieldMappings;
	}

	public void setFieldMappings(Collection<FieldMapping> fieldMappings) {
		this.fieldMappings = fieldMappings;
	}

	@XmlAttribute
	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}
}
