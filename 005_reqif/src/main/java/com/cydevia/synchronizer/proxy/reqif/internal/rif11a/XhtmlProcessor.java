/*
 * Supplies the RIF 1.1 specifics to AbstractXhtmlProcessor: how to reach the XHTML element trees
 * inside rich-text content, which namespace to assume by default, and which embedded object type
 * counts as an image.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif11a;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.ole.IOleTransformer;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandler;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.AbstractXhtmlProcessor;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.rmf.rif11.resource.XhtmlContentAny;
import org.jetbrains.annotations.NotNull;

public class XhtmlProcessor extends AbstractXhtmlProcessor<XhtmlContentAny> {

    public XhtmlProcessor(@NotNull IOleTransformer oleExtractor, @NotNull IPackageHandler packageHandler, boolean doorsComaptibillityMode, @NotNull ILogger logger) {
        super(oleExtractor, packageHandler, doorsComaptibillityMode, null, logger);
    }

    @Override
    @NotNull
    protected Collection<EObject> getXhtmlRoots(@NotNull XhtmlContentAny content) {
        Collection<EObject> result = new ArrayList<EObject>();
        FeatureMap any = content.getAny();
        if (any != null) {
            for (FeatureMap.Entry entry : any) {
                Object value = entry.getValue();
                if (value instanceof EObject) {
                    result.add((EObject) value);
                }
            }
            return result;
        }
        return result;
    }

    @Override
    protected String getDefaultNamespace() {
        return "http://automotive-his.de/200706/rif-xhtml";
    }

    @Override
    protected boolean isImage(@NotNull String type) {
        return type.equals("CF_BITMAP");
    }

}
