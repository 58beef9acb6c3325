/*
 * Binds the XHTML processing to ReqIF 1.0 XhtmlContent: its div and p children serve as roots, the
 * XHTML namespace is the default namespace, and any MIME type starting with "image/" counts as an
 * image.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.translators;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.ole.IOleTransformer;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandler;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.rmf.reqif10.XhtmlContent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Processes ReqIF 1.0 XHtml content, using its {@code div} and {@code p} elements as roots.
 */
public class XhtmlProcessor extends AbstractXhtmlProcessor<XhtmlContent>
{
    public XhtmlProcessor(@NotNull final IOleTransformer oleExtractor, @NotNull final IPackageHandler packageHandler, final boolean wrapImages,
            @Nullable final String documentPath, @NotNull final ILogger logger)
    {
        super(oleExtractor, packageHandler, wrapImages, documentPath, logger);
    }


    @Override
    @NotNull
    protected Collection<EObject> getXhtmlRoots(@NotNull final XhtmlContent content)
    {
        // Holds at most two roots, with a div before a p; when both are present, processXhtml
        // keeps each root's outer tags because there is more than one root.
        final Collection<EObject> result = new ArrayList<EObject>(2);
        if (content.getDiv() != null)
        {
            result.add(content.getDiv());
        }
        if (content.getP() != null)
        {
            result.add(content.getP());
        }
        return result;
    }


    @Override
    protected String getDefaultNamespace()
    {
        return "http://www.w3.org/1999/xhtml";
    }


    @Override
    protected boolean isImage(@NotNull final String type)
    {
        // A case-sensitive prefix test, so "image/png" and "image/svg+xml" match but "IMAGE/PNG"
        // does not.
        return type.startsWith("image/");
    }
}
