/*
 * Immutable value for one work-item comment. Equality and hash cover all four fields, nulls
 * included, so two comments count as the same only when author, subject, text and creation date
 * all match.
 */
package com.cydevia.synchronizer.proxy.cydevia.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * A comment of a work item: author id, subject, plain text and creation date. Stored in
 * baselines, hence serializable.
 */
public class Comment implements Serializable {

    /**
     * Fixed so that comments serialized into earlier baselines still deserialize; a different
     * value makes Java reject those stored objects with an InvalidClassException.
     */
    private static final long serialVersionUID = 4710371215409358871L;

    private final String author;

    private final String subject;

    private final String text;

    private final Date created;

    public Comment(String author, String subject, String text, Date created) {
        this.author = author;
        this.subject = subject;
        this.text = text;
        this.created = created;
    }

    public String getAuthor() {
        return author;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    public Date getCreated() {
        return created;
    }

    @Override
    public int hashCode() {
        return Objects.hash(author, subject, text, created);
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain Comment, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Comment other = (Comment) obj;
        return Objects.equals(author, other.author) && Objects.equals(subject, other.subject)
                && Objects.equals(text, other.text) && Objects.equals(created, other.created);
    }

    @Override
    public String toString() {
        return "Comment [author=" + author + ", subject=" + subject + ", text=" + text + ", created=" + created + "]";
    }
}
