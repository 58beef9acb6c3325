/*
 * Stand-in of the Cydevia platform: describes a job unit. Nothing reads its parameters, so they are not kept.
 */
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobUnit;

public class BasicJobDescriptor implements IJobDescriptor {

    private final String label;

    public BasicJobDescriptor(String label, IJobUnit unit) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** The one flat parameter group: the descriptor itself. */
    public Object getRootParameterGroup() {
        return this;
    }

    public void addParameter(SimpleJobParameter p) {
    }
}
