/*
 * Stand-in of the Cydevia platform: localization. Messages come from the bundle
 * com/cydevia/platform/i18n/messages.properties; a key that is not there is returned as it is.
 */
package com.cydevia.platform.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localization {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.cydevia.platform.i18n.messages");

    public static String getString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public static String getString(String key, String... args) {
        return MessageFormat.format(getString(key), (Object[]) args);
    }
}
