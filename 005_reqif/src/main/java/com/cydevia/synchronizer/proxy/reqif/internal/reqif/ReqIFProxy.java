/*
 * Connects a ReqIF package to the generic ReqIF proxy. The document is loaded, or taken from the
 * cache, while the constructor's arguments are being built. It is then wrapped together with an
 * XHTML processor configured from the settings. The parsed model is kept for header lookups such
 * as the content scope, and rich text goes back to XHTML through a ReqIF-specific converter.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.reqif;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.ole.IOleTransformer;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.reqif.internal.AbstractReqIfProxy;
import com.cydevia.synchronizer.proxy.reqif.internal.AttachmentMap;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandler;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.AbstractRichTextToXhtmlConverter;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.XhtmlProcessor;

import java.io.IOException;

import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.ReqIF;
import org.eclipse.rmf.reqif10.SpecHierarchy;
import org.eclipse.rmf.reqif10.SpecObject;
import org.eclipse.rmf.reqif10.XhtmlContent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReqIFProxy extends AbstractReqIfProxy<SpecHierarchy, AttributeValue, XhtmlContent> {
    public final static String TYPE_XHTML = "reqif:xhtml";
    @NotNull
    private final ReqIF reqIF;

    public ReqIFProxy(@NotNull ReqIfConfiguration configuration, @NotNull IPackageHandler packageHandler, @NotNull ILogger logger,
            @NotNull IOleTransformer oleTransformer) {

        // The loader must exist before the superclass is built, so a static helper creates it
        // inside the argument list. A missing document or a read failure ends construction with a
        // SynchronizationException.
        super(configuration, packageHandler, new XhtmlProcessor(oleTransformer, packageHandler, configuration.isDoorsCompatibilityMode(),
                configuration.getDocumentName(), logger), new DocumentWrapper(loadDocumentLoader(packageHandler,
                configuration.getDocumentName(), configuration.getFileName()), logger), logger);
        // The base class keeps the wrapper under its own type; the cast recovers the model that
        // was loaded just above.
        this.reqIF = ((DocumentWrapper) documentWrapper).getReqIf();
    }

    private static ReqIfDocumentLoader loadDocumentLoader(IPackageHandler packageHandler, String documentName, String fileName) {
        ReqIfDocumentLoader documentLoader;
        try {
            documentLoader = ReqIfDocumentLoader.load(packageHandler, documentName);
            // load returns null when the package has no content under this name, and that case
            // becomes an error naming both the document and the file.
            if (documentLoader == null) {
                throw new SynchronizationException("Could not find " + documentName + " in archive " + fileName);
            }
        } catch (IOException e) {
            throw new SynchronizationException("Failed to load content of ReqIF package.", e);
        }
        return documentLoader;
    }

    public String getType(SpecObject specObject) {
        return specObject.getType().getIdentifier();
    }

    @Override
    public boolean isHierarchySupported() {
        return true;
    }

    @Nullable public String getContentScope() {
        // The ReqIF header's identifier serves as the scope, and it may be null.
        return reqIF.getTheHeader().getIdentifier();
    }

    @NotNull @Override public AbstractRichTextToXhtmlConverter<XhtmlContent> createRichTextToXhtml(boolean doorsCompatibilityMode,
            @NotNull AttachmentMap attachmentMap, @NotNull ILogger logger) {

        return new RichTextToXhtmlConverter(doorsCompatibilityMode, attachmentMap, logger);
    }
}
