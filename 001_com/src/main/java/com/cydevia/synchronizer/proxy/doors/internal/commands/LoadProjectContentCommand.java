/*
 * Sends LoadProjectContent.dxl with the project name filled in twice, then binds the XML answer
 * into a ProjectNode tree.
 */
package com.cydevia.synchronizer.proxy.doors.internal.commands;

import com.cydevia.synchronizer.proxy.doors.ProjectNode;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.DxlScriptBuilder;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.IDxlScript;

import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXB;

import org.jetbrains.annotations.NotNull;

/**
 * Loads the folders and modules of one DOORS project as a tree of nodes.
 */
public class LoadProjectContentCommand extends AbstractDoorsCommand<ProjectNode> {

    @NotNull
    private final String projectName;

    /**
     * The name is kept raw; escaping happens each time getScript builds the script.
     */
    public LoadProjectContentCommand(@NotNull final String projectName) {
        this.projectName = projectName;
    }

    @Override
    @NotNull
    public IDxlScript getScript() {
        // The longer .urlenc key is replaced before the key it starts with. For the name My
        // "Reqs", the urlenc value is My+%22Reqs%22 and the plain value is My \"Reqs\", where
        // backslash is doubled before quotes are escaped so an added backslash is not escaped
        // again.
        return DxlScriptBuilder.script("LoadProjectContent.dxl")
                .replaceParameter("project.name.urlenc", URLEncoder.encode(projectName, StandardCharsets.UTF_8))
                .replaceParameter("project.name", projectName.replace("\\", "\\\\").replace("\"", "\\\""));
    }

    @Override
    @NotNull
    protected ProjectNode processResult(@NotNull String result) {
        // The answer's root element must bind to ProjectNode, or JAXB throws a
        // DataBindingException.
        return JAXB.unmarshal(new StringReader(result), ProjectNode.class);
    }
}
