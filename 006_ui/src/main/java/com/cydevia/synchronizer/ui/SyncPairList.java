/*
 * Copies the given sync pairs into a list whose JSON root name is "sync_pairs" when root wrapping
 * is enabled.
 */
package com.cydevia.synchronizer.ui;

import com.fasterxml.jackson.annotation.JsonRootName;
import com.cydevia.synchronizer.configuration.ISyncPair;

import java.util.ArrayList;
import java.util.Collection;

@JsonRootName("sync_pairs")
public class SyncPairList extends ArrayList<ISyncPair> {

    public SyncPairList(Collection<? extends ISyncPair> c) {
        super(c);
    }

}
