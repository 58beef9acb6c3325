/*
 * Adapts a RIF 1.1a exchange-file root to the generic document wrapper by treating each of its
 * spec groups as a specification, keyed by the group's identifier. Every specification wrapper and
 * every document-level change works on the single held RIF object, and writeTo serializes that
 * same object through DocumentLoader.
 */
package com.cydevia.synchronizer.proxy.reqif.internal.rif11a;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.proxy.reqif.internal.AbstractDocumentWrapper;
import com.cydevia.synchronizer.proxy.reqif.internal.DocumentLoader;

import java.io.OutputStream;
import java.util.Collection;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.rmf.rif11.ExchangeFile.RIF;
import org.eclipse.rmf.rif11.ExchangeFile.SpecGroup;
import org.jetbrains.annotations.NotNull;

public class DocumentWrapper extends AbstractDocumentWrapper<SpecificationWrapper, SpecGroup> {
    @NotNull private final RIF rif;
    @NotNull private final ILogger logger;

    public DocumentWrapper(RIF rif, final ILogger logger) {
        this.rif = rif;
        this.logger = logger;
    }

    @Override
    public void writeTo(@NotNull OutputStream outputStream) {
        DocumentLoader.writeRif11aTo(this.rif, outputStream);
    }

    @Override
    @NotNull protected Collection<SpecGroup> getSpecifications() {
        return this.rif.getSpecGroups();
    }

    @Override
    @NotNull protected String getSpecificationId(@NotNull SpecGroup specification) {
        return specification.getIdentifier();
    }

    @Override
    @NotNull protected SpecificationWrapper createWrapper(@NotNull SpecGroup specification) {
        // Each wrapper gets the whole RIF, not just its own spec group, along with the shared
        // logger.
        return new SpecificationWrapper(specification, rif, this.logger);
    }

    @Override
    public void setCreationTime(XMLGregorianCalendar calendar) {
        // Writes straight into the held RIF, so it appears in any later writeTo output.
        rif.setCreationTime(calendar);
    }

}
