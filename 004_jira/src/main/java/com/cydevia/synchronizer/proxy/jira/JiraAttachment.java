package com.cydevia.synchronizer.proxy.jira;

/**
 * An attachment as listed in an issue, before its content is loaded.
 */
public class JiraAttachment {

    private final String id;

    private final String fileName;

    public JiraAttachment(String id, String fileName) {
        this.id = id;
        this.fileName = fileName;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }
}
