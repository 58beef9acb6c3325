/*
 * Stand-in of the Cydevia platform: describes a job unit and its parameters.
 */
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobUnit;

import java.util.ArrayList;
import java.util.List;

public class BasicJobDescriptor implements IJobDescriptor {

    private final String label;

    private final List<SimpleJobParameter> parameters = new ArrayList<SimpleJobParameter>();

    public BasicJobDescriptor(String label, IJobUnit unit) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** Parameters are kept in one flat group: the descriptor itself. */
    public Object getRootParameterGroup() {
        return this;
    }

    public void addParameter(SimpleJobParameter p) {
        parameters.add(p);
    }

    public List<SimpleJobParameter> getParameters() {
        return parameters;
    }
}
