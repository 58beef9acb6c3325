/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10.impl;

import org.eclipse.rmf.reqif10.AttributeDefinitionDate;
import org.eclipse.rmf.serialization.ModelObject;

public class AttributeDefinitionDateImpl extends ModelObject implements AttributeDefinitionDate {
}
