/*
 * Lists the ReqIF and RIF format versions, each pairing a display label with the XML root element
 * name it expects; a version is found from a document's namespace URI and then checked against its
 * root element.
 */
package com.cydevia.synchronizer.proxy.reqif;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supported  ReqIf files format version.
 *
 */
public enum ReqIfVersion {
	/**
	 * RIF 1.0a
	 */
	rif10a("RIF 1.0a", "RIF"),

	/**
	 * RIF 1.1a
	 */
	rif11a("RIF 1.1a", "RIF"),

	/**
	 * RIF 1.2
	 */
	rif12("RIF 1.2", "RIF"),

	/**
	 * ReqIF
	 */
	reqif("ReqIF", "REQ-IF");

    private final @NotNull String rootElement;
	private final @NotNull String label;

    ReqIfVersion(@NotNull String label, @NotNull String rootElement) {
		this.label = label;
        this.rootElement = rootElement;
	}

	@Nullable
    public static ReqIfVersion findByNamespace(@NotNull String namespace) {
        // Matching uses exact string equality, so any other URI, even one differing by a trailing
        // slash, yields null.
        if ("http://www.omg.org/spec/ReqIF/20110401/reqif.xsd".equals(namespace)) {
            return reqif;
        } else if ("http://automotive-his.de/200807/rif".equals(namespace)) {
            return rif12;
        } else if ("http://automotive-his.de/200706/rif".equals(namespace)) {
            return rif11a;
        } else if ("http://automotive-his.de/schema/rif".equals(namespace)) {
            return rif10a;
        } else {
            return null;
        }
    }

    /**
     * The comparison is case-sensitive: for rif12, "RIF" passes while "REQ-IF" or "rif" fail.
     */
    public boolean isRootValid(@NotNull String rootElementName) {
        return rootElement.equals(rootElementName);
    }

    @NotNull
	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}
}
