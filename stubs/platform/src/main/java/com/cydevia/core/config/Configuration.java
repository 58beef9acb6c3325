/*
 * Stand-in of the Cydevia platform: the server configuration the plug-in reads.
 */
package com.cydevia.core.config;

import java.net.MalformedURLException;
import java.net.URL;

public class Configuration {

    private static final Configuration INSTANCE = new Configuration();

    public interface Connectors {
        int getHPQCNumberOfParentIdsPerGetRequest();
    }

    public interface Ui {
        boolean showDoorsInConnectors();
    }

    public static Configuration getInstance() {
        return INSTANCE;
    }

    /** The root URL of the server, from the system property base.url. */
    public URL getBaseURL() {
        try {
            return new URL(System.getProperty("base.url", "http://localhost"));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public Connectors connectors() {
        return () -> 50;
    }

    /** Whether the DOORS connector offers its UI, from the system property ui.showDoorsInConnectors; true when unset. */
    public Ui ui() {
        return () -> Boolean.parseBoolean(System.getProperty("ui.showDoorsInConnectors", "true"));
    }
}
