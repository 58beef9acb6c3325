package com.cydevia.synchronizer.proxy.doors.xmlmodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/**
 * 
 * This class represents a collection of links that exist for a module.
 * 
 */
@XmlRootElement(name = "links")
public class DoorsLinks {

    @NotNull
    private List<DoorsLink> doorsLinks = new ArrayList<DoorsLink>();

    /**
     * An index by source ID derived from doorsLinks. It is built lazily and is left out of
     * hashCode and equals.
     */
    @NotNull
    private Map<String, List<DoorsLink>> linkMap = new HashMap<String, List<DoorsLink>>();

    /**
     * @return all the links for an object
     */
    @XmlElement(name = "link")
    @NotNull
    public List<DoorsLink> getDoorsLinks() {
        return doorsLinks;
    }

    public void setDoorsLinks(@NotNull List<DoorsLink> doorsLinks) {
        this.doorsLinks = doorsLinks;
        linkMap.clear();
    }

    /**
     * Just a helper method to retrieve all links for an object based on the ID of the source
     * object.
     * 
     * @param sourceId
     *            the ID of the source Doors object
     * @return
     */
    @NotNull
    public Collection<DoorsLink> getDoorsLinksForSourceId(@NotNull String sourceId) {
        // build the lookup map by source ID on first use
        if (linkMap.isEmpty()) {
            // Groups links in list order, so each source keeps document order. With sources A, B,
            // A this gives A to [first, third] and B to [second].
            for (DoorsLink doorsLink : doorsLinks) {
                if (!linkMap.containsKey(doorsLink.getSource())) {
                    List<DoorsLink> links = new ArrayList<DoorsLink>();
                    links.add(doorsLink);
                    linkMap.put(doorsLink.getSource(), links);
                } else {
                    linkMap.get(doorsLink.getSource()).add(doorsLink);
                }

            }
        }
        // An unknown ID gives an immutable empty list. A found list is the cached list itself, so
        // changing it alters later lookups.
        return linkMap.get(sourceId) == null ? Collections.<DoorsLink> emptyList() : linkMap.get(sourceId);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + doorsLinks.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DoorsLinks other = (DoorsLinks) obj;
        if (!doorsLinks.equals(other.doorsLinks)) {
            return false;
        }
        return true;
    }

}
