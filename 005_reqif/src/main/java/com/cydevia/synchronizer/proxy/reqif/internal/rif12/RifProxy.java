/*
 * Builds a proxy over a RIF document. It reads the configured document from the package handler,
 * parses it into a RIF model and passes that model, wrapped in a DocumentWrapper, to
 * AbstractReqIfProxy together with an XhtmlProcessor. Parsing happens while the proxy is
 * constructed, so a missing or unreadable document makes construction fail with a
 * SynchronizationException. The proxy also supplies the converter that turns rich text into XHTML
 * for this format.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif12;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.ole.IOleTransformer;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.reqif.internal.AbstractReqIfProxy;
import com.cydevia.synchronizer.proxy.reqif.internal.AttachmentMap;
import com.cydevia.synchronizer.proxy.reqif.internal.DocumentLoader;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandler;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.AbstractRichTextToXhtmlConverter;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.rmf.rif12.ExchangeFile.AttributeValue;
import org.eclipse.rmf.rif12.ExchangeFile.RIF;
import org.eclipse.rmf.rif12.ExchangeFile.SpecHierarchy;
import org.eclipse.rmf.rif12.resource.extensions.XhtmlContentAny;
import org.jetbrains.annotations.NotNull;

public class RifProxy extends AbstractReqIfProxy<SpecHierarchy, AttributeValue, XhtmlContentAny> {

    /**
     * The document is parsed by load before the superclass constructor runs. The configuration's
     * compatibility flag also drives the XhtmlProcessor, and the package handler is shared by the
     * proxy and the processor.
     */
    public RifProxy(@NotNull ReqIfConfiguration configuration, @NotNull IPackageHandler packageHandler, @NotNull IOleTransformer oleTransformer, @NotNull ILogger logger) {
        super(configuration, packageHandler, new XhtmlProcessor(oleTransformer, packageHandler, configuration.isDoorsCompatibilityMode(), logger), new DocumentWrapper(load(configuration, packageHandler), logger), logger);
    }

    /**
     * Try-with-resources closes the stream even when parsing fails. A null stream or any
     * IOException, including one thrown on close, becomes a SynchronizationException.
     */
    private static RIF load(ReqIfConfiguration configuration, IPackageHandler packageHandler) {
        try (InputStream content = packageHandler.getContent(configuration.getDocumentName())) {
            if (content == null) {
                throw new SynchronizationException("Failed to load data.");
            }
            return DocumentLoader.loadRifDocument(content);
        } catch (IOException e) {
            throw new SynchronizationException("Failed to load data.", e);
        }
    }

    /**
     * Creates a new converter on each call. The compatibility flag comes from the caller, and the
     * second argument is always true.
     */
    @Override
    @NotNull
    public AbstractRichTextToXhtmlConverter<XhtmlContentAny> createRichTextToXhtml(boolean doorsCompatibilityMode, @NotNull AttachmentMap attachmentMap, @NotNull ILogger logger) {
        return new RichTextToXhtmlConverter(doorsCompatibilityMode, true, attachmentMap, logger);
    }

}
