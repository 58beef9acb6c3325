package com.cydevia.synchronizer.proxy.hpalm.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One page of entities from the server. TotalResults is a required attribute of the root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "entity" })
@XmlRootElement(name = "Entities")
public class Entities {

    @XmlElement(name = "Entity")
    protected List<Entity> entity;
    // Kept apart from the entity list. Neither addAllEntities nor getEntity changes it.
    @XmlAttribute(name = "TotalResults", required = true)
    protected int totalResults;

    /**
     * Gets the entity.
     *
     * @return the entity
     **/
    public List<Entity> getEntity() {
        if (entity == null) {
            entity = new ArrayList<>();
        }
        return this.entity;
    }

    /**
     * Adds all entities.
     *
     * @param newEntities the new entities
     **/
    public void addAllEntities(Entities newEntities) {
        // Appends another page's entities after this page's entities, sharing the same Entity
        // objects. newEntities must not be null.
        getEntity().addAll(newEntities.getEntity());

    }

    /**
     * Gets the value of the totalResults property.
     *
     * @return the total results
     **/
    public int getTotalResults() {
        return totalResults;
    }

    /**
     * Sets the value of the totalResults property.
     *
     * @param value the new total results
     **/
    public void setTotalResults(int value) {
        this.totalResults = value;
    }

}
