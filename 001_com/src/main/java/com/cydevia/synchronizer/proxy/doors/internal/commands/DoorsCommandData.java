/*
 * Runs the parameterless script Data.dxl and binds the XML answer with JAXB into a
 * DoorsPublications. The base class does the waiting, the timeout and the error handling.
 */
package com.cydevia.synchronizer.proxy.doors.internal.commands;

import com.cydevia.synchronizer.proxy.doors.internal.dxl.DxlScriptBuilder;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.IDxlScript;
import com.cydevia.synchronizer.proxy.doors.xmlmodel.DoorsPublications;

import java.io.StringReader;

import javax.xml.bind.JAXB;

import org.jetbrains.annotations.NotNull;

/**
 * Loads the object tree of the module; runs after ModuleById.dxl.
 */
public class DoorsCommandData extends AbstractDoorsCommand<DoorsPublications> {

    @Override
    @NotNull
    public IDxlScript getScript() {
        return DxlScriptBuilder.script("Data.dxl");
    }

    @Override
    @NotNull
    protected DoorsPublications processResult(@NotNull String result) {
        // Malformed or mismatched XML makes JAXB.unmarshal throw a DataBindingException, which
        // leaves getResult unwrapped.
        return JAXB.unmarshal(new StringReader(result), DoorsPublications.class);
    }
}
