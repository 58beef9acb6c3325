/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.EA_AUTOSARM2_Types_Package;

/**
 * The format of a date datatype; W3C is the XML Schema date and the default.
 */
public enum DatatypeDefinitionDateFormatEnum {
    W3C
}
