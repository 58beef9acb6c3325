/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.jobs;

public class GenericJobException extends Exception {
    public GenericJobException(String m) { super(m); }
}
