/*
 * Builds a proxy for RIF 1.1a documents. It reads the document through the package handler and
 * gives the superclass two things: an XHTML processor and a document wrapper around the parsed
 * RIF. Loading is done by a static helper inside the super(...) argument list, because no
 * statement may run before the superclass constructor call. Rich text conversion is not built
 * here; each caller gets a fresh converter from createRichTextToXhtml.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif11a;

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

import org.eclipse.rmf.rif11.ExchangeFile.AttributeValue;
import org.eclipse.rmf.rif11.ExchangeFile.RIF;
import org.eclipse.rmf.rif11.ExchangeFile.SpecHierarchy;
import org.eclipse.rmf.rif11.resource.XhtmlContentAny;
import org.jetbrains.annotations.NotNull;

/**
 * Proxy for the RIF 1.1a format.
 */
public class Rif11aProxy extends AbstractReqIfProxy<SpecHierarchy, AttributeValue, XhtmlContentAny> {

    /**
     * Create RIF 1.1a proxy.
     * 
     * @param conf
     *            The configuration to use.
     * @param logger
     *            Used to log progress etc.
     */
    public Rif11aProxy(@NotNull final ReqIfConfiguration conf, @NotNull IPackageHandler packageHandler,
            @NotNull final IOleTransformer oleTransformer, @NotNull final ILogger logger) {
        // load runs while the constructor arguments are evaluated. If the document is missing or
        // unreadable, construction stops with a SynchronizationException before the superclass
        // gets any state.
        super(conf, packageHandler, new XhtmlProcessor(oleTransformer, packageHandler, conf.isDoorsCompatibilityMode(),
                logger), new DocumentWrapper(load(conf, packageHandler), logger), logger);
    }

    private static RIF load(ReqIfConfiguration conf, IPackageHandler packageHandler) {
        // Try-with-resources closes the stream once parsing has finished. A null resource is
        // allowed here; its close is simply skipped, which lets the null check below report the
        // case.
        try (InputStream stream = packageHandler.getContent(conf.getDocumentName())) {
            // A null stream from the package handler is reported with the same message as an I/O
            // failure, so callers cannot tell the two apart.
            if (stream == null) {
                throw new SynchronizationException("Failed to load data.");
            }
            return DocumentLoader.loadRif11aDocument(stream);
        } catch (IOException e) {
            // The checked IOException is wrapped in the exception this method already throws, so
            // load needs no throws clause.
            throw new SynchronizationException("Failed to load data.", e);
        }
    }

    @Override
    @NotNull
    public AbstractRichTextToXhtmlConverter<XhtmlContentAny> createRichTextToXhtml(boolean doorsCompatibilityMode,
            @NotNull AttachmentMap attachmentMap, @NotNull ILogger logger) {
        // The second constructor argument is always false for this format, whatever the
        // configuration says.
        return new RichTextToXhtmlConverter(doorsCompatibilityMode, false, attachmentMap, logger);
    }

}
