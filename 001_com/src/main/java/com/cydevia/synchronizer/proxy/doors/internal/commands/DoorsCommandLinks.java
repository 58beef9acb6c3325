/*
 * Sends the fixed script Links.dxl with no parameters and binds DOORS's XML answer through JAXB
 * into DoorsLinks. Waiting, timeout and error answers are left to AbstractDoorsCommand.
 */
package com.cydevia.synchronizer.proxy.doors.internal.commands;

import com.cydevia.synchronizer.proxy.doors.internal.dxl.DxlScriptBuilder;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.IDxlScript;
import com.cydevia.synchronizer.proxy.doors.xmlmodel.DoorsLinks;

import java.io.StringReader;

import javax.xml.bind.JAXB;

import org.jetbrains.annotations.NotNull;

/**
 * Loads the outgoing links of the module; runs after ModuleById.dxl.
 */
public class DoorsCommandLinks extends AbstractDoorsCommand<DoorsLinks> {

    @Override
    @NotNull
    public IDxlScript getScript() {
        return DxlScriptBuilder.script("Links.dxl");
    }

    @Override
    @NotNull
    protected DoorsLinks processResult(@NotNull String result) {
        // An answer that is not XML for DoorsLinks throws a JAXB DataBindingException out of
        // getResult.
        return JAXB.unmarshal(new StringReader(result), DoorsLinks.class);
    }
}
