/*
 * Defines the command that lists DOORS projects: its DXL script is read from the LoadProjects.dxl
 * resource found beside DxlScriptBuilder, and the text DOORS sends back is parsed as XML into a
 * DoorsProjects instance.
 */
package com.cydevia.synchronizer.proxy.doors.internal.commands;

import com.cydevia.synchronizer.proxy.doors.internal.dxl.DxlScriptBuilder;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.IDxlScript;
import com.cydevia.synchronizer.proxy.doors.xmlmodel.DoorsProjects;

import java.io.StringReader;

import javax.xml.bind.JAXB;

import org.jetbrains.annotations.NotNull;

/**
 * Command to load all available DOORS projects.
 */
public class LoadProjectsCommand extends AbstractDoorsCommand<DoorsProjects> {

    @Override
    @NotNull
    public IDxlScript getScript() {
        // The resource is read as ISO-8859-1, and an IOException while reading is rethrown as a
        // RuntimeException.
        return DxlScriptBuilder.script("LoadProjects.dxl");
    }

    @Override
    @NotNull
    protected DoorsProjects processResult(@NotNull String result) {
        // The text must hold a projects root element with one project element per name, or JAXB
        // throws a DataBindingException.
        return JAXB.unmarshal(new StringReader(result), DoorsProjects.class);
    }
}
