package com.cydevia.synchronizer.proxy.jira.json;

import com.cydevia.synchronizer.model.Relation;

/**
 * An issue link read from JIRA, with the link id needed to remove it. It equals a plain Relation
 * of the same role and target.
 */
public class JiraRelation extends Relation {

    private static final long serialVersionUID = 1L;

    private final int id;

    public JiraRelation(int id, String role, String targetKey) {
        super(role, targetKey);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
