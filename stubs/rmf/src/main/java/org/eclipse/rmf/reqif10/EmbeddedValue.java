/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import java.math.BigInteger;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

/**
 * RMF also offers getKey and getOtherContent here; this stub only has the two setters.
 */
public interface EmbeddedValue extends EObject {
    default void setKey(BigInteger value) {
        set(this, "key", value);
    }

    default void setOtherContent(String value) {
        set(this, "otherContent", value);
    }

    class Impl extends ModelObject implements EmbeddedValue {
    }
}
