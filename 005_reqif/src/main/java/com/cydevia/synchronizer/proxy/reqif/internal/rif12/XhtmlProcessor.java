/*
 * Supplies the RIF 1.2 specifics to the shared XHTML processor. These cover how to pull root
 * elements out of XHTML attribute content, which namespace applies by default, and which MIME
 * types count as images.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif12;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.ole.IOleTransformer;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandler;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.AbstractXhtmlProcessor;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.rmf.rif12.resource.extensions.XhtmlContentAny;
import org.jetbrains.annotations.NotNull;

class XhtmlProcessor extends AbstractXhtmlProcessor<XhtmlContentAny> {
    public XhtmlProcessor(@NotNull IOleTransformer oleExtractor,
            @NotNull IPackageHandler packageHandler, boolean doorsComaptibillityMode, @NotNull ILogger logger) {
        super(oleExtractor, packageHandler, doorsComaptibillityMode, null, logger);
    }

    @NotNull
    @Override
    protected Collection<EObject> getXhtmlRoots(@NotNull XhtmlContentAny content) {
        Collection<EObject> result = new ArrayList<EObject>();
        //@formatter:off
        FeatureMap any = content.getAny();
        // getAny may return null, in which case an empty collection is returned.
        if (any != null) {
            for (FeatureMap.Entry entry : any) {
                Object value = entry.getValue();
                // Entries whose values are not EObjects, such as plain text, are skipped, so only
                // element roots are returned.
                if (value instanceof EObject) {
                    result.add((EObject) value);
                }
            }
        }
        //@formatter:on
        return result;
    }

    @Override
    protected String getDefaultNamespace() {
        // Given to the base processor as the default namespace.
        return "http://automotive-his.de/200706/rif-xhtml";
    }

    @Override
    protected boolean isImage(@NotNull String type) {
        // Checks only the MIME prefix; for example, "image/png" counts as an image and
        // "application/pdf" does not.
        return type.startsWith("image/");
    }

}
