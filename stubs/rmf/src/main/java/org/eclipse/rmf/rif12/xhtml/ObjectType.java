/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.xhtml;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.rmf.serialization.ModelObject;

import static org.eclipse.rmf.serialization.ModelObject.get;
import static org.eclipse.rmf.serialization.ModelObject.set;

public interface ObjectType extends EObject {
    default FeatureMap getMixed() {
        return get(this, "mixed");
    }

    default String getClassid() {
        return get(this, "classid");
    }

    default void setClassid(String value) {
        set(this, "classid", value);
    }

    default String getData() {
        return get(this, "data");
    }

    default void setData(String value) {
        set(this, "data", value);
    }

    /**
     * Unlike RMF's generated XHTML interface, this has no setName and no height, type or width
     * accessors.
     */
    default String getName() {
        return get(this, "name");
    }

    class Impl extends ModelObject implements ObjectType {
    }
}
