/*
 * Stand-in for Eclipse RMF's RIF 1.1a model (org.eclipse.rmf.rif11), not served by Maven Central.
 */
package org.eclipse.rmf.rif11.ExchangeFile;

public interface AttributeDefinition extends Identifiable {
}
