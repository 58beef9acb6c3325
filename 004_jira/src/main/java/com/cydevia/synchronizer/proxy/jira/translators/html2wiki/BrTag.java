/*
 * Turns a line break into Jira wiki's two backslashes plus a newline, with nothing on close.
 */
package com.cydevia.synchronizer.proxy.jira.translators.html2wiki;

public class BrTag extends OpenCloseTag {
    public BrTag() {
        super("\\\\\n", "");
    }
}
