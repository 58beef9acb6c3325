package com.cydevia.synchronizer.proxy.reqif.model;

/**
 * A specification of a ReqIF document (a spec group in RIF) with the counts of its objects: all, not yet imported
 * (to create) and already imported (to update).
 */
public class ReqIfSpecification {

    private final String id;
    private final String name;
    private final int objectCount;
    private final int toCreateCount;
    private final int toUpdateCount;

    public ReqIfSpecification(String id, String name, int objectCount, int toCreateCount, int toUpdateCount) {
        this.id = id;
        this.name = name;
        this.objectCount = objectCount;
        this.toCreateCount = toCreateCount;
        this.toUpdateCount = toUpdateCount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getObjectCount() {
        return objectCount;
    }

    public int getToCreateCount() {
        return toCreateCount;
    }

    public int getToUpdateCount() {
        return toUpdateCount;
    }
}
