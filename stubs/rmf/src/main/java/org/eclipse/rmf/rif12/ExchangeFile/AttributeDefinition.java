/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

public interface AttributeDefinition extends Identifiable {
}
