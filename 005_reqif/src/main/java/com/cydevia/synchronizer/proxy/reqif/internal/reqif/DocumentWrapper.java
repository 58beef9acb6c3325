/*
 * Exposes one loaded ReqIF model to the generic document layer. Specifications come from the
 * model's core content, are keyed by their identifier and are wrapped for synchronization. Writing
 * combines the model with the tool-extension data that was kept apart during loading.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.reqif;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.proxy.reqif.internal.AbstractDocumentWrapper;

import java.io.OutputStream;
import java.util.Collection;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.rmf.reqif10.ReqIF;
import org.eclipse.rmf.reqif10.Specification;
import org.jetbrains.annotations.NotNull;

class DocumentWrapper extends AbstractDocumentWrapper<SpecificationWrapper, Specification> {
    @NotNull
    private final ReqIfDocumentLoader documentLoader;
    @NotNull
    private final ILogger logger;
    /**
     * This is the same model the loader holds, so specification lookups and header changes work on
     * it directly.
     */
    private final ReqIF reqIf;

    public DocumentWrapper(@NotNull ReqIfDocumentLoader documentLoader, @NotNull ILogger logger) {
        this.documentLoader = documentLoader;
        this.logger = logger;
        this.reqIf = documentLoader.getReqIf();
    }

    @Override
    public void writeTo(@NotNull OutputStream out) {
        // Passes the loader's model together with the tool-extension data that was split off
        // during parsing, so the written output includes that data again.
        ReqIfDocumentWriter writer = new ReqIfDocumentWriter(documentLoader.getReqIf(), documentLoader.getToolExtensionsData());
        writer.writeTo(out);
    }

    @Override
    @NotNull protected Collection<Specification> getSpecifications() {
        return reqIf.getCoreContent().getSpecifications();
    }

    public ReqIF getReqIf() {
        return reqIf;
    }

    @Override
    @NotNull protected String getSpecificationId(@NotNull Specification specification) {
        return specification.getIdentifier();
    }

    @Override
    @NotNull protected SpecificationWrapper createWrapper(@NotNull Specification specification) {
        return new SpecificationWrapper(specification, reqIf.getCoreContent(), logger);
    }

    @Override
    public void setCreationTime(XMLGregorianCalendar time) {
        // Changes the header of the model itself, which is shared with the loader and read by any
        // later writeTo.
        reqIf.getTheHeader().setCreationTime(time);
    }
}
