/*
 * Rebuilds a relation collection for the other side: each relation's target id is translated
 * through the context's connection map, and its role is mapped either to every candidate role or
 * to one best match. Relations whose target has no translation are dropped and reported to the
 * dependency manager when there is one.
 */
package com.cydevia.synchronizer.internal.mapping;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.cydevia.synchronizer.IDependencyManager;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.mapping.ValueMapping;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.spi.translators.AbstractCollectionTranslator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Maps relations, translating their target ids via the connection map and
 * their roles via the value mappings.
 */
public class RelationTranslator extends AbstractCollectionTranslator<Relation, Relation> {

    private final ISynchronizationContext context;

    @Inject
    public RelationTranslator(@Assisted Collection<ValueMapping> valueMappings,
            @Assisted Side fromSide, ISynchronizationContext context) {
        super(valueMappings, fromSide);
        this.context = context;
    }

    @Override
    protected Collection<Relation> mapCollection(Collection<Relation> sourceValue,
            Collection<Relation> otherValue, boolean explode) {
        // A set, so relations that end up alike after mapping collapse as Relation's equality
        // decides; a null source yields this empty set.
        Collection<Relation> resultCollection = new HashSet<Relation>();

        if (sourceValue == null) {
            return resultCollection;
        }

        for (Relation relation : sourceValue) {
            String targetId =
                    context.getConnectionMap().getTargetId(relation.getTargetId(), fromSide, true);
            // No counterpart exists yet on the other side, so the relation is skipped rather than
            // pointing at an untranslated id.
            if (targetId == null) {
                IDependencyManager dm = context.getDependencyManager();
                if (dm != null) {
                    dm.trackDependency(fromSide, relation.getTargetId());
                }

                continue;
            }

            // Explode mode keeps every candidate role: two candidates give two relations to the
            // same target, and none keeps the original role.
            if (explode) {
                Collection<String> matches = loadPotentialMatches(relation.getRole());
                if (matches.isEmpty()) {
                    resultCollection.add(new Relation(relation.getRole(), targetId));
                } else {
                    for (String role : matches) {
                        resultCollection.add(new Relation(role, targetId));
                    }
                }
            } else {

                // lame and not fail safe, but it should work usually
                Collection<String> otherRoles = new ArrayList<>(1);
                // Roles already used on the other side for the same translated target are gathered
                // so loadBestMatch can weigh them; with a null otherValue the list stays empty.
                if (otherValue != null) {
                    for (Relation otherRelation : otherValue) {
                        if (otherRelation.getTargetId().equals(targetId)) {
                            otherRoles.add(otherRelation.getRole());
                        }
                    }
                }

                String mappedRole = loadBestMatch(otherRoles, relation.getRole());
                resultCollection.add(new Relation(mappedRole, targetId));
            }

        }

        return resultCollection;
    }

}
