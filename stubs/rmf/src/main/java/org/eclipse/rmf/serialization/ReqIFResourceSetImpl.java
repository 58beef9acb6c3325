/*
 * Stand-in for Eclipse RMF's ReqIF serialization (org.eclipse.rmf.serialization), not served by Maven Central.
 */
package org.eclipse.rmf.serialization;

import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

/**
 * The resource set ReqIF files are loaded in; a plain EMF resource set.
 */
public class ReqIFResourceSetImpl extends ResourceSetImpl {
}
