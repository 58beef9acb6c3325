/*
 * Stand-in of the Cydevia platform: the type of a job parameter.
 */
package com.cydevia.platform.jobs.spi;

public class JobParameterPrimitiveType {

    private final String name;

    private final Class<?> type;

    public JobParameterPrimitiveType(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }
}
