/*
 * Holds the name of a stored ReqIF/RIF file together with the documents read from it, keeping the
 * given collection object itself rather than a copy.
 */
package com.cydevia.synchronizer.proxy.reqif.model;

import java.util.Collection;

/**
 * Overview of a stored ReqIF/RIF file: the documents it holds.
 */
public class ReqIfFile {

    private final String fileName;
    private final Collection<ReqIfDocument> documents;

    public ReqIfFile(String fileName, Collection<ReqIfDocument> documents) {
        this.fileName = fileName;
        this.documents = documents;
    }

    public String getFileName() {
        return fileName;
    }

    public Collection<ReqIfDocument> getDocuments() {
        return documents;
    }
}
