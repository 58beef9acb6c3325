package com.cydevia.synchronizer.proxy.jira;

import java.io.Serializable;
import java.util.Objects;

/**
 * A JIRA rich text value: the wiki source and, when read from JIRA, its rendered HTML. Equality
 * looks at the source only, because values written to JIRA carry no rendered form.
 */
public class JiraRichText implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String source;

    private final String rendered;

    public JiraRichText(String source, String rendered) {
        this.source = source;
        this.rendered = rendered;
    }

    public String getSource() {
        return source;
    }

    public String getRendered() {
        return rendered;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(source);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JiraRichText && Objects.equals(source, ((JiraRichText) obj).source);
    }

    @Override
    public String toString() {
        return "JiraRichText [source=" + source + "]";
    }
}
