package com.cydevia.synchronizer.proxy.reqif.model;

import com.cydevia.synchronizer.proxy.reqif.ReqIfVersion;

import java.util.Collection;

/**
 * One XML document of a ReqIF/RIF file (the file itself or an archive entry) and its specifications.
 */
public class ReqIfDocument {

    private final String name;
    private final Collection<ReqIfSpecification> specifications;
    private final ReqIfVersion version;

    public ReqIfDocument(String name, Collection<ReqIfSpecification> specifications, ReqIfVersion version) {
        this.name = name;
        this.specifications = specifications;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public Collection<ReqIfSpecification> getSpecifications() {
        return specifications;
    }

    public ReqIfVersion getVersion() {
        return version;
    }
}
