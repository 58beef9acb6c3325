/*
 * Stand-in of the Cydevia platform: a tracker object known by id and name (user, category, time
 * point), also serving as object id. Equal when kind, id and name are equal.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;

public record Named(String kind, String getId, String getName) implements IUser, ICategory, ITimePoint, IObjectId, ILocalId {

    @Override
    public IObjectId getObjectId() {
        return this;
    }

    @Override
    public ILocalId getLocalId() {
        return this;
    }

    @Override
    public String getObjectName() {
        return getId;
    }
}
