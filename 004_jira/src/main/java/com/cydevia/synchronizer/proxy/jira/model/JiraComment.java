package com.cydevia.synchronizer.proxy.jira.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * A JIRA comment. Equality looks at the content only: a posted comment comes back with the
 * synchronizing user as author and JIRA's creation time.
 */
public class JiraComment implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String author;

    private final String content;

    private final Date created;

    public JiraComment(String author, String content, Date created) {
        this.author = author;
        this.content = content;
        this.created = created;
    }

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }

    public Date getCreated() {
        return created;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(content);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JiraComment && Objects.equals(content, ((JiraComment) obj).content);
    }

    @Override
    public String toString() {
        return "JiraComment [author=" + author + ", content=" + content + ", created=" + created + "]";
    }
}
