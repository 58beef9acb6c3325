/*
 * Declares an empty public class with no fields or methods.
 */
package com.cydevia.synchronizer.ui;

public class LocalizationServlet {

}
