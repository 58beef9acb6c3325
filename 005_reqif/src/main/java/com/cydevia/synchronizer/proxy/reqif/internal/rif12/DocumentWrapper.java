/*
 * Adapts a RIF 1.2 model and its logger to the generic document wrapper. The overridden hooks list
 * the document's spec groups, key each group by its identifier, and wrap it as a
 * SpecificationWrapper. writeTo serializes the whole RIF through DocumentLoader, so any change
 * made through the wrappers or setCreationTime before that call is in the output.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif12;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.proxy.reqif.internal.AbstractDocumentWrapper;
import com.cydevia.synchronizer.proxy.reqif.internal.DocumentLoader;

import java.io.OutputStream;
import java.util.Collection;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.rmf.rif12.ExchangeFile.RIF;
import org.eclipse.rmf.rif12.ExchangeFile.SpecGroup;
import org.jetbrains.annotations.NotNull;

class DocumentWrapper extends AbstractDocumentWrapper<SpecificationWrapper, SpecGroup> {
    @NotNull
    private final RIF rif;
    @NotNull
    private final ILogger logger;

    public DocumentWrapper(RIF rif, ILogger logger) {
        this.rif = rif;
        this.logger = logger;
    }

    @Override
    public void writeTo(@NotNull OutputStream out) {
        DocumentLoader.writeRifTo(rif, out);
    }

    @Override
    @NotNull
    protected Collection<SpecGroup> getSpecifications() {
        return rif.getCoreContent().getSpecGroups();
    }

    @Override
    @NotNull
    protected String getSpecificationId(@NotNull SpecGroup specification) {
        return specification.getIdentifier();
    }

    @Override
    @NotNull
    protected SpecificationWrapper createWrapper(@NotNull SpecGroup specification) {
        // Each wrapper gets the document's whole core content, not only its own group, plus the
        // shared logger.
        return new SpecificationWrapper(specification, rif.getCoreContent(), logger);
    }

    @Override
    public void setCreationTime(XMLGregorianCalendar time) {
        // This edits the RIF header in place, so it needs a header to exist and must come before
        // writeTo to appear in the output.
        rif.getHeader().setCreationTime(time);
    }
}
