/*
 * Runs Metadata.dxl without parameters and binds the XML answer, through JAXB, into DoorsMetadata.
 * Blocking, the timeout and DOORS error answers come from the base class.
 */
package com.cydevia.synchronizer.proxy.doors.internal.commands;

import com.cydevia.synchronizer.proxy.doors.internal.dxl.DxlScriptBuilder;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.IDxlScript;
import com.cydevia.synchronizer.proxy.doors.xmlmodel.DoorsMetadata;

import java.io.StringReader;

import javax.xml.bind.JAXB;

import org.jetbrains.annotations.NotNull;

/**
 * Loads the attribute definitions of the module; runs after ModuleById.dxl.
 */
public class DoorsCommandMetadata extends AbstractDoorsCommand<DoorsMetadata> {

    @Override
    @NotNull
    public IDxlScript getScript() {
        return DxlScriptBuilder.script("Metadata.dxl");
    }

    @Override
    @NotNull
    protected DoorsMetadata processResult(@NotNull String result) {
        // Any unparsable answer surfaces from getResult as a JAXB DataBindingException, not as a
        // SynchronizationException.
        return JAXB.unmarshal(new StringReader(result), DoorsMetadata.class);
    }
}
