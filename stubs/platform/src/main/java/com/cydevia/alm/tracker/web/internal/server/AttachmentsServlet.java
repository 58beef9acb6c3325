/*
 * Stand-in of the Cydevia platform: reads the attachments of documents.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.internal.Tracker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class AttachmentsServlet {

    public enum Namespace { MODULE }

    /** @return the content of the document's attachment; empty when there is no such attachment */
    public static InputStream getAttachmentStream(String name, String projectId, Namespace namespace, String space,
            String moduleId, String a, String b, String c) {
        return new ByteArrayInputStream(Tracker.documentAttachment(projectId, space, moduleId, name));
    }
}
