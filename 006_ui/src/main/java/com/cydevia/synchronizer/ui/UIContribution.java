/*
 * Wraps a proxy contribution, exposing its name as the source and its UI resource text as content.
 * getContent reloads the resource named by the contribution, relative to its configuration class,
 * on every call; it reads the whole stream into a string and closes it in all cases. An I/O
 * failure becomes a RuntimeException.
 */
package com.cydevia.synchronizer.ui;

import com.cydevia.synchronizer.ProxyContribution;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Wrapper class for the UI contribution of a {@link ProxyContribution}.
 */
public class UIContribution {
    private final ProxyContribution contribution;
    
    public UIContribution(ProxyContribution contribution) {
        this.contribution = contribution;
    }

    public String getSource() {
        return contribution.getName();
    }

    public String getContent() {
        InputStream in = contribution.getConfigurationClass().getResourceAsStream(contribution.getUiContribution());
        String content;
        try {
            content = IOUtils.toString(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return content;
    }
}
