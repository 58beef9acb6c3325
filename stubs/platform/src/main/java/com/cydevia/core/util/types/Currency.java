/*
 * Stand-in of the Cydevia platform: the currency field type (only its class name is used).
 */
package com.cydevia.core.util.types;

public class Currency {
}
