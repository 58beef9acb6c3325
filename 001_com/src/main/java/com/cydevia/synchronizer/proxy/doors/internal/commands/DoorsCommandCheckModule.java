package com.cydevia.synchronizer.proxy.doors.internal.commands;

import com.cydevia.synchronizer.proxy.doors.internal.dxl.DxlScriptBuilder;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.IDxlScript;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether ModuleById.dxl found and opened the module: DOORS answers "true" or "false".
 */
public class DoorsCommandCheckModule extends AbstractDoorsCommand<Boolean> {

    @Override
    @NotNull
    public IDxlScript getScript() {
        return DxlScriptBuilder.script("CheckModule.dxl");
    }

    @Override
    @NotNull
    protected Boolean processResult(@NotNull String result) {
        return Boolean.valueOf(result.trim());
    }
}
