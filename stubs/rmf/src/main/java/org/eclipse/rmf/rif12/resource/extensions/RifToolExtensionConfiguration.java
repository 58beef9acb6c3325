/*
 * Stand-in for Eclipse RMF's RIF 1.2 model (org.eclipse.rmf.rif12), not served by Maven Central.
 */
package org.eclipse.rmf.rif12.resource.extensions;

/**
 * Whether tool extensions are read through a configuration of known extensions. The stand-in has none: tool
 * extensions are always read as any XML, so the setting is accepted and has no effect.
 */
public final class RifToolExtensionConfiguration {

    public static final RifToolExtensionConfiguration INSTANCE = new RifToolExtensionConfiguration();

    private RifToolExtensionConfiguration() {
    }

    public void setUseConfiguration(boolean useConfiguration) {
    }
}
