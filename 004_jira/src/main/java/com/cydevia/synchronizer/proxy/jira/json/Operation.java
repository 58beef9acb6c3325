package com.cydevia.synchronizer.proxy.jira.json;

/**
 * Base type of the field update operations of an issue update.
 */
public class Operation{

}
