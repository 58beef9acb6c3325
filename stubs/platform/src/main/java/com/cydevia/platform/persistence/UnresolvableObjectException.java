/*
 * Stand-in of the Cydevia platform: thrown for a handle of an object that does not exist.
 */
package com.cydevia.platform.persistence;

public class UnresolvableObjectException extends RuntimeException {
}
