/*
 * Runs commands against one DOORS module by wrapping each command. The wrapper's script first
 * opens the module by id, in edit or read mode, and then runs the command's own script. The
 * wrapped command goes through the owning connection, so its result comes back like any other
 * command's.
 */
package com.cydevia.synchronizer.proxy.doors.internal;

import com.cydevia.synchronizer.proxy.doors.internal.commands.DelegatingCommand;
import com.cydevia.synchronizer.proxy.doors.internal.commands.IDoorsCommand;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.DxlScriptBuilder;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.IDxlScript;

import org.jetbrains.annotations.NotNull;

public class DoorsModule implements IDoorsModule {

    @NotNull
    private final String moduleId;

    @NotNull
    private final InternalDoorsConnection connection;

    /**
     * Inner class so the script can read the enclosing module's id; everything else is left to
     * DelegatingCommand.
     */
    private final class ModuleCommand<T> extends DelegatingCommand<T> {

        private final boolean editMode;

        private ModuleCommand(@NotNull final IDoorsCommand<T> command, final boolean editMode) {
            super(command);
            this.editMode = editMode;
        }

        @Override
        @NotNull
        public IDxlScript execute() {
            // The ModuleById.dxl part comes first, so the module is open before the wrapped script
            // runs; for example, editMode false sets mode to read.
            return DxlScriptBuilder.create()
                    .add(DxlScriptBuilder.script("ModuleById.dxl")
                            .replaceParameter("mode", editMode ? "edit" : "read")
                            .replaceParameter("module.id", DoorsModule.this.moduleId))
                    .add(super.execute());
        }
    }

    public DoorsModule(@NotNull final String moduleId, @NotNull final InternalDoorsConnection connection) {
        this.moduleId = moduleId;
        this.connection = connection;
    }

    @Override
    @NotNull
    public <T> T execute(@NotNull final IDoorsCommand<T> command) {
        // Defaults to read mode.
        return execute(command, false);
    }

    @Override
    @NotNull
    public String getModuleId() {
        return moduleId;
    }

    @Override
    @NotNull
    public <T> T execute(@NotNull final IDoorsCommand<T> command, final boolean editMode) {
        return connection.execute(new ModuleCommand<>(command, editMode));
    }
}
