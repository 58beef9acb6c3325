/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.ExchangeFile;

import org.eclipse.rmf.serialization.ModelObject;

public interface SpecObject extends SpecElementWithUserDefinedAttributes {
    class Impl extends ModelObject implements SpecObject {
    }
}
