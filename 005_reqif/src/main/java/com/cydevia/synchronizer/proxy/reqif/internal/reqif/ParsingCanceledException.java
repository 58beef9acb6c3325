/*
 * Signals that SAX parsing stopped because its output pipe was closed.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.reqif;

import org.xml.sax.SAXException;

public class ParsingCanceledException extends SAXException {
    private static final long serialVersionUID = 1L;
}
