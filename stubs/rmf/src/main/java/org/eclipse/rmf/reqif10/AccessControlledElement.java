/*
 * Stand-in for Eclipse RMF's ReqIF 1.0 model (org.eclipse.rmf.reqif10), not served by Maven Central.
 */
package org.eclipse.rmf.reqif10;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface AccessControlledElement extends Identifiable {
    default void setEditable(boolean value) {
        set(this, "isEditable", value);
    }
}
