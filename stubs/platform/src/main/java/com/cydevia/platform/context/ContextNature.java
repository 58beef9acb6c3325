/*
 * Stand-in of the Cydevia platform: the kind of a context.
 */
package com.cydevia.platform.context;

public class ContextNature {

    public static final ContextNature PROJECT_NATURE = new ContextNature("project");

    public static final ContextNature GLOBAL_NATURE = new ContextNature("global");

    private final String name;

    private ContextNature(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
